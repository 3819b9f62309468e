package com.lanviza.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * Added above a GLSurfaceView (or a game engine's surface) during a capture; when drawn it lets the
 * listener paint the GL frame onto the capture canvas.
 */
public class GLSurfaceWrapperView extends View {

    private ScreenCaptureListener listener;
    private GLSurfaceView glSurfaceView;

    public GLSurfaceWrapperView(Context context) {
        super(context);
    }

    public void setListener(ScreenCaptureListener listener) {
        this.listener = listener;
    }

    /**
     * May be null, for engines that render without a GLSurfaceView.
     */
    public void setGlSurfaceView(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (listener != null) {
            listener.onGLSurfaceViewDraw(canvas, glSurfaceView);
        }
    }
}
