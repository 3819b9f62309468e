/*
 * Counts draw calls and triangles on top of GL10Implementation's forwarding; the caller owns the
 * Stats object, reads its counters and may reset them.
 */
package com.lanviza.opengl;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

// use this class to track OpenGL stats:
// 1. # of OpenGL draw calls
// 2. # of triangles drawn

public class GL10Benchmark extends GL10Implementation {

    private Stats stats;

    /**
     * Plain mutable counters with no synchronization; one instance may be passed to several
     * wrappers.
     */
    public static class Stats {
        public void reset() {
            this.drawCalls = 0;
            this.triangles = 0;
        }
        public int drawCalls;
        public int triangles;
    }

    public GL10Benchmark(GL10 deleg, Stats stats) {
        super(deleg);
        this.stats = stats;
    }

    @Override
    public void glDrawArrays(int mode, int first, int count) {
        super.glDrawArrays(mode, first, count);
        stats.drawCalls++;
        if (mode == GL10.GL_TRIANGLES) {
            // Integer division, so 7 vertices add 2 triangles; other modes such as strips or fans
            // raise only drawCalls.
            stats.triangles += count / 3;
        }
    }

    @Override
    public void glDrawElements(int mode, int count, int type, Buffer indices) {
        super.glDrawElements(mode, count, type, indices);
        stats.drawCalls++;
        if (mode == GL10.GL_TRIANGLES) {
            stats.triangles += count / 3;
        }
    }
}
