/*
 * Implements GL10 by passing each call, with the same arguments in the same order, to a wrapped
 * GL10 and returning that object's result. Its only state is the wrapped reference, so GL state
 * such as the matrix stack, bound textures and the error flag all live in the delegate. Subclasses
 * override single methods and call super to reach the delegate, as GL10Benchmark does for
 * glDrawArrays and glDrawElements.
 */
package com.lanviza.opengl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

// used for wrapping an existing GL10 object and sub-classing it for your own needs.
public class GL10Implementation implements GL10 {

    /**
     * Assigned only in the constructor and never null-checked, so a null here surfaces as a
     * NullPointerException at the first forwarded call rather than at construction.
     */
    private GL10 deleg;

    /**
     * Stores the delegate without querying it, so wrappers can be stacked: a GL10Benchmark may
     * wrap another GL10Implementation and each call passes down the chain.
     */
    public GL10Implementation(GL10 deleg) {
        this.deleg = deleg;
    }

    public void glActiveTexture(int texture) {
        deleg.glActiveTexture(texture);
    }

    public void glAlphaFunc(int func, float ref) {
        deleg.glAlphaFunc(func, ref);
    }

    /**
     * In OpenGL ES, x-suffixed variants take 16.16 fixed-point values, so a ref of 1.0 arrives as
     * 65536; the wrapper forwards them without conversion.
     */
    public void glAlphaFuncx(int func, int ref) {
        deleg.glAlphaFuncx(func, ref);
    }

    public void glBindTexture(int target, int texture) {
        deleg.glBindTexture(target, texture);
    }

    public void glBlendFunc(int sfactor, int dfactor) {
        deleg.glBlendFunc(sfactor, dfactor);
    }

    public void glClear(int mask) {
        deleg.glClear(mask);
    }

    public void glClearColor(float red, float green, float blue, float alpha) {
        deleg.glClearColor(red, green, blue, alpha);
    }

    public void glClearColorx(int red, int green, int blue, int alpha) {
        deleg.glClearColorx(red, green, blue, alpha);
    }

    /**
     * GL clamps the depth to the range 0 to 1.
     */
    public void glClearDepthf(float depth) {
        deleg.glClearDepthf(depth);
    }

    public void glClearDepthx(int depth) {
        deleg.glClearDepthx(depth);
    }

    public void glClearStencil(int s) {
        deleg.glClearStencil(s);
    }

    /**
     * Chooses the unit that later glTexCoordPointer calls configure, separate from the unit
     * selected by glActiveTexture.
     */
    public void glClientActiveTexture(int texture) {
        deleg.glClientActiveTexture(texture);
    }

    public void glColor4f(float red, float green, float blue, float alpha) {
        deleg.glColor4f(red, green, blue, alpha);
    }

    public void glColor4x(int red, int green, int blue, int alpha) {
        deleg.glColor4x(red, green, blue, alpha);
    }

    public void glColorMask(boolean red, boolean green, boolean blue,
            boolean alpha) {
        deleg.glColorMask(red, green, blue, alpha);
    }

    /**
     * The Buffer is passed on by reference and GL reads from it at later draw calls, so its
     * contents must stay valid until those draws have run.
     */
    public void glColorPointer(int size, int type, int stride, Buffer ptr) {
        deleg.glColorPointer(size, type, stride, ptr);
    }

    /**
     * imageSize is the byte length of data and is passed through without being compared to the
     * buffer's size.
     */
    public void glCompressedTexImage2D(int target, int level, int internalformat,
            int width, int height, int border, int imageSize, Buffer data) {
        deleg.glCompressedTexImage2D(target, level, internalformat, width, height,
                border, imageSize, data);
    }

    public void glCompressedTexSubImage2D(int target, int level, int xoffset,
            int yoffset, int width, int height, int format, int imageSize,
            Buffer data) {
        deleg.glCompressedTexSubImage2D(target, level, xoffset, yoffset, width, height,
                format, imageSize, data);
    }

    public void glCopyTexImage2D(int target, int level, int internalformat, int x,
            int y, int width, int height, int border) {
        deleg.glCopyTexImage2D(target, level, internalformat, x, y, width, height,
                border);
    }

    public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset,
            int x, int y, int width, int height) {
        deleg.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
    }

    public void glCullFace(int mode) {
        deleg.glCullFace(mode);
    }

    /**
     * Reads n names starting at index offset; for example n = 2 and offset = 1 deletes textures[1]
     * and textures[2].
     */
    public void glDeleteTextures(int n, int[] textures, int offset) {
        deleg.glDeleteTextures(n, textures, offset);
    }

    public void glDeleteTextures(int n, IntBuffer textures) {
        deleg.glDeleteTextures(n, textures);
    }

    public void glDepthFunc(int func) {
        deleg.glDepthFunc(func);
    }

    public void glDepthMask(boolean flag) {
        deleg.glDepthMask(flag);
    }

    /**
     * near and far map normalized depth into window depth, and GL clamps each to 0 to 1.
     */
    public void glDepthRangef(float near, float far) {
        deleg.glDepthRangef(near, far);
    }

    public void glDepthRangex(int near, int far) {
        deleg.glDepthRangex(near, far);
    }

    public void glDisable(int cap) {
        deleg.glDisable(cap);
    }

    public void glDisableClientState(int array) {
        deleg.glDisableClientState(array);
    }

    /**
     * GL10Benchmark overrides this, calls it first and counts afterwards, so any work added here
     * runs before that counting.
     */
    public void glDrawArrays(int mode, int first, int count) {
        deleg.glDrawArrays(mode, first, count);
    }

    /**
     * count is the number of indices, not primitives, and type gives the index width, such as
     * GL_UNSIGNED_SHORT.
     */
    public void glDrawElements(int mode, int count, int type, Buffer indices) {
        deleg.glDrawElements(mode, count, type, indices);
    }

    public void glEnable(int cap) {
        deleg.glEnable(cap);
    }

    public void glEnableClientState(int array) {
        deleg.glEnableClientState(array);
    }

    /**
     * Blocks in the delegate until earlier commands complete, unlike glFlush, which only submits
     * them; the wrapper adds no work to either.
     */
    public void glFinish() {
        deleg.glFinish();
    }

    public void glFlush() {
        deleg.glFlush();
    }

    public void glFogf(int pname, float param) {
        deleg.glFogf(pname, param);
    }

    public void glFogfv(int pname, float[] params, int offset) {
        deleg.glFogfv(pname, params, offset);
    }

    public void glFogfv(int pname, FloatBuffer params) {
        deleg.glFogfv(pname, params);
    }

    public void glFogx(int pname, int param) {
        deleg.glFogx(pname, param);
    }

    public void glFogxv(int pname, int[] params, int offset) {
        deleg.glFogxv(pname, params, offset);
    }

    public void glFogxv(int pname, IntBuffer params) {
        deleg.glFogxv(pname, params);
    }

    public void glFrontFace(int mode) {
        deleg.glFrontFace(mode);
    }

    public void glFrustumf(float left, float right, float bottom, float top,
            float near, float far) {
        deleg.glFrustumf(left, right, bottom, top, near, far);
    }

    public void glFrustumx(int left, int right, int bottom, int top, int near,
            int far) {
        deleg.glFrustumx(left, right, bottom, top, near, far);
    }

    /**
     * The delegate writes the n new names into textures from offset onward; nothing is recorded
     * here.
     */
    public void glGenTextures(int n, int[] textures, int offset) {
        deleg.glGenTextures(n, textures, offset);
    }

    public void glGenTextures(int n, IntBuffer textures) {
        deleg.glGenTextures(n, textures);
    }

    /**
     * Because calls are forwarded unchanged, this is the delegate's own flag, covering calls made
     * through this wrapper and directly on the delegate alike.
     */
    public int glGetError() {
        return deleg.glGetError();
    }

    /**
     * The delegate writes results at params[offset] onward, and how many depends on pname;
     * GL_VIEWPORT, for example, writes four.
     */
    public void glGetIntegerv(int pname, int[] params, int offset) {
        deleg.glGetIntegerv(pname, params, offset);
    }

    public void glGetIntegerv(int pname, IntBuffer params) {
        deleg.glGetIntegerv(pname, params);
    }

    /**
     * Returns whatever string the delegate returns, without caching it.
     */
    public String glGetString(int name) {
        return deleg.glGetString(name);
    }

    public void glHint(int target, int mode) {
        deleg.glHint(target, mode);
    }

    public void glLightModelf(int pname, float param) {
        deleg.glLightModelf(pname, param);
    }

    public void glLightModelfv(int pname, float[] params, int offset) {
        deleg.glLightModelfv(pname, params, offset);
    }

    public void glLightModelfv(int pname, FloatBuffer params) {
        deleg.glLightModelfv(pname, params);
    }

    public void glLightModelx(int pname, int param) {
        deleg.glLightModelx(pname, param);
    }

    public void glLightModelxv(int pname, int[] params, int offset) {
        deleg.glLightModelxv(pname, params, offset);
    }

    public void glLightModelxv(int pname, IntBuffer params) {
        deleg.glLightModelxv(pname, params);
    }

    public void glLightf(int light, int pname, float param) {
        deleg.glLightf(light, pname, param);
    }

    public void glLightfv(int light, int pname, float[] params, int offset) {
        deleg.glLightfv(light, pname, params, offset);
    }

    public void glLightfv(int light, int pname, FloatBuffer params) {
        deleg.glLightfv(light, pname, params);
    }

    public void glLightx(int light, int pname, int param) {
        deleg.glLightx(light, pname, param);
    }

    public void glLightxv(int light, int pname, int[] params, int offset) {
        deleg.glLightxv(light, pname, params, offset);
    }

    public void glLightxv(int light, int pname, IntBuffer params) {
        deleg.glLightxv(light, pname, params);
    }

    public void glLineWidth(float width) {
        deleg.glLineWidth(width);
    }

    public void glLineWidthx(int width) {
        deleg.glLineWidthx(width);
    }

    public void glLoadIdentity() {
        deleg.glLoadIdentity();
    }

    /**
     * Reads 16 values from m starting at offset in column-major order, so offset 16 selects the
     * second matrix in a packed array.
     */
    public void glLoadMatrixf(float[] m, int offset) {
        deleg.glLoadMatrixf(m, offset);
    }

    public void glLoadMatrixf(FloatBuffer m) {
        deleg.glLoadMatrixf(m);
    }

    public void glLoadMatrixx(int[] m, int offset) {
        deleg.glLoadMatrixx(m, offset);
    }

    public void glLoadMatrixx(IntBuffer m) {
        deleg.glLoadMatrixx(m);
    }

    public void glLogicOp(int opcode) {
        deleg.glLogicOp(opcode);
    }

    public void glMaterialf(int face, int pname, float param) {
        deleg.glMaterialf(face, pname, param);
    }

    public void glMaterialfv(int face, int pname, float[] params, int offset) {
        deleg.glMaterialfv(face, pname, params, offset);
    }

    public void glMaterialfv(int face, int pname, FloatBuffer params) {
        deleg.glMaterialfv(face, pname, params);
    }

    public void glMaterialx(int face, int pname, int param) {
        deleg.glMaterialx(face, pname, param);
    }

    public void glMaterialxv(int face, int pname, int[] params, int offset) {
        deleg.glMaterialxv(face, pname, params, offset);
    }

    public void glMaterialxv(int face, int pname, IntBuffer params) {
        deleg.glMaterialxv(face, pname, params);
    }

    /**
     * Selects which stack later calls such as glLoadIdentity, glPushMatrix and glRotatef act on
     * inside the delegate.
     */
    public void glMatrixMode(int mode) {
        deleg.glMatrixMode(mode);
    }

    public void glMultMatrixf(float[] m, int offset) {
        deleg.glMultMatrixf(m, offset);
    }

    public void glMultMatrixf(FloatBuffer m) {
        deleg.glMultMatrixf(m);
    }

    public void glMultMatrixx(int[] m, int offset) {
        deleg.glMultMatrixx(m, offset);
    }

    public void glMultMatrixx(IntBuffer m) {
        deleg.glMultMatrixx(m);
    }

    public void glMultiTexCoord4f(int target, float s, float t, float r, float q) {
        deleg.glMultiTexCoord4f(target, s, t, r, q);
    }

    public void glMultiTexCoord4x(int target, int s, int t, int r, int q) {
        deleg.glMultiTexCoord4x(target, s, t, r, q);
    }

    public void glNormal3f(float nx, float ny, float nz) {
        deleg.glNormal3f(nx, ny, nz);
    }

    public void glNormal3x(int nx, int ny, int nz) {
        deleg.glNormal3x(nx, ny, nz);
    }

    public void glNormalPointer(int type, int stride, Buffer pointer) {
        deleg.glNormalPointer(type, stride, pointer);
    }

    public void glOrthof(float left, float right, float bottom, float top,
            float near, float far) {
        deleg.glOrthof(left, right, bottom, top, near, far);
    }

    public void glOrthox(int left, int right, int bottom, int top, int near, int far) {
        deleg.glOrthox(left, right, bottom, top, near, far);
    }

    /**
     * Alignment set here changes row layout for later glTexImage2D and glReadPixels; with
     * GL_UNPACK_ALIGNMENT 4, a 5-pixel RGB row of 15 bytes is read as 16.
     */
    public void glPixelStorei(int pname, int param) {
        deleg.glPixelStorei(pname, param);
    }

    public void glPointSize(float size) {
        deleg.glPointSize(size);
    }

    public void glPointSizex(int size) {
        deleg.glPointSizex(size);
    }

    /**
     * Has an effect only while GL_POLYGON_OFFSET_FILL is enabled through glEnable.
     */
    public void glPolygonOffset(float factor, float units) {
        deleg.glPolygonOffset(factor, units);
    }

    public void glPolygonOffsetx(int factor, int units) {
        deleg.glPolygonOffsetx(factor, units);
    }

    /**
     * Push and pop must balance, and no depth is counted here, so underflow or overflow shows only
     * through the delegate's glGetError.
     */
    public void glPopMatrix() {
        deleg.glPopMatrix();
    }

    public void glPushMatrix() {
        deleg.glPushMatrix();
    }

    /**
     * The delegate writes the pixels into the buffer; a 4 by 2 region read as RGBA unsigned bytes
     * needs 4 * 2 * 4 = 32 bytes.
     */
    public void glReadPixels(int x, int y, int width, int height, int format,
            int type, Buffer pixels) {
        deleg.glReadPixels(x, y, width, height, format, type, pixels);
    }

    public void glRotatef(float angle, float x, float y, float z) {
        deleg.glRotatef(angle, x, y, z);
    }

    /**
     * The angle is fixed-point degrees, so 90 degrees arrives as 90 * 65536 = 5898240.
     */
    public void glRotatex(int angle, int x, int y, int z) {
        deleg.glRotatex(angle, x, y, z);
    }

    public void glSampleCoverage(float value, boolean invert) {
        deleg.glSampleCoverage(value, invert);
    }

    public void glSampleCoveragex(int value, boolean invert) {
        deleg.glSampleCoveragex(value, invert);
    }

    public void glScalef(float x, float y, float z) {
        deleg.glScalef(x, y, z);
    }

    public void glScalex(int x, int y, int z) {
        deleg.glScalex(x, y, z);
    }

    public void glScissor(int x, int y, int width, int height) {
        deleg.glScissor(x, y, width, height);
    }

    public void glShadeModel(int mode) {
        deleg.glShadeModel(mode);
    }

    public void glStencilFunc(int func, int ref, int mask) {
        deleg.glStencilFunc(func, ref, mask);
    }

    public void glStencilMask(int mask) {
        deleg.glStencilMask(mask);
    }

    public void glStencilOp(int fail, int zfail, int pass) {
        deleg.glStencilOp(fail, zfail, pass);
    }

    public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
        deleg.glTexCoordPointer(size, type, stride, pointer);
    }

    public void glTexEnvf(int target, int pname, float param) {
        deleg.glTexEnvf(target, pname, param);
    }

    public void glTexEnvfv(int target, int pname, float[] params, int offset) {
        deleg.glTexEnvfv(target, pname, params, offset);
    }

    public void glTexEnvfv(int target, int pname, FloatBuffer params) {
        deleg.glTexEnvfv(target, pname, params);
    }

    public void glTexEnvx(int target, int pname, int param) {
        deleg.glTexEnvx(target, pname, param);
    }

    public void glTexEnvxv(int target, int pname, int[] params, int offset) {
        deleg.glTexEnvxv(target, pname, params, offset);
    }

    public void glTexEnvxv(int target, int pname, IntBuffer params) {
        deleg.glTexEnvxv(target, pname, params);
    }

    /**
     * width and height describe this level only; for a 256-pixel base image, level 2 is 64 pixels
     * wide.
     */
    public void glTexImage2D(int target, int level, int internalformat, int width,
            int height, int border, int format, int type, Buffer pixels) {
        deleg.glTexImage2D(target, level, internalformat, width, height, border, format,
                type, pixels);
    }

    public void glTexParameterf(int target, int pname, float param) {
        deleg.glTexParameterf(target, pname, param);
    }

    public void glTexParameterx(int target, int pname, int param) {
        deleg.glTexParameterx(target, pname, param);
    }

    /**
     * Updates a region of an existing level, so a prior glTexImage2D for that level must have
     * defined its size.
     */
    public void glTexSubImage2D(int target, int level, int xoffset, int yoffset,
            int width, int height, int format, int type, Buffer pixels) {
        deleg.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format,
                type, pixels);
    }

    public void glTranslatef(float x, float y, float z) {
        deleg.glTranslatef(x, y, z);
    }

    public void glTranslatex(int x, int y, int z) {
        deleg.glTranslatex(x, y, z);
    }

    /**
     * size is components per vertex, 2 to 4; stride 0 means tightly packed, so three floats per
     * vertex step 12 bytes.
     */
    public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
        deleg.glVertexPointer(size, type, stride, pointer);
    }

    /**
     * Like the other methods it keeps no state, so the delegate sees calls in exactly the order
     * they are made here.
     */
    public void glViewport(int x, int y, int width, int height) {
        deleg.glViewport(x, y, width, height);
    }
}
