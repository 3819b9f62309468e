/*
 * Wraps a GL10 proxy that records method names in a GL10Benchmark and checks that every call is
 * passed through to it. Meanwhile Stats counts draw calls and triangles; glClear is passed on but
 * not counted as a draw call.
 */
package com.lanviza.opengl;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

public class GL10BenchmarkTest {

    @Test
    public void countsDrawCallsAndTrianglesWhileEveryCallReachesTheWrappedGl() {
        final List<String> calls = new ArrayList<String>();
        // The dynamic proxy records each method name; returning null is enough for the void GL
        // calls made here.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return null;
                    }
                });
        GL10Benchmark.Stats stats = new GL10Benchmark.Stats();
        GL10Benchmark benchmark = new GL10Benchmark(gl, stats);

        benchmark.glClear(GL10.GL_COLOR_BUFFER_BIT);
        benchmark.glDrawArrays(GL10.GL_TRIANGLES, 0, 7);
        benchmark.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 9);
        benchmark.glDrawElements(GL10.GL_TRIANGLES, 12, GL10.GL_UNSIGNED_SHORT, null);

        assertEquals(4, calls.size());
        assertEquals("glDrawElements", calls.get(3));
        assertEquals(3, stats.drawCalls);
        // Only GL_TRIANGLES mode adds triangles here: 7 vertices give 7 / 3 = 2 and 12 indices
        // give 4, making 6. The 9-vertex strip adds none, though it counts as one of the 3 draw
        // calls.
        assertEquals(2 + 4, stats.triangles);
    }
}
