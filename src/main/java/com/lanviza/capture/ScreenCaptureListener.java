/*
 * Callback contract for capture events: a screenshot bitmap with or without AdView entries, a
 * GLSurfaceView to draw onto a canvas, and a SurfaceHolder change that returns a holder.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.List;

public interface ScreenCaptureListener {
    void onNewScreenshot(Bitmap screenshot);
    void onNewScreenshot(Bitmap screenshot, List<AdView> list);
    void onGLSurfaceViewDraw(Canvas canvas, GLSurfaceView glSurfaceView);
    SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder);
}
