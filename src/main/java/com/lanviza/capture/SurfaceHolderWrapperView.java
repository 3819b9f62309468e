package com.lanviza.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lanviza.BitmapSurfaceHolder;

/**
 * SurfaceHolderWrapperView holds a BitmapSurfaceHolder instance
 * and draws its contents onto the host view's canvas
 * via {@link com.lanviza.BitmapSurfaceHolder#drawCachedBitmapOntoCanvas(Canvas)}.
 */
public class SurfaceHolderWrapperView extends View {

    /**
     * May stay null. onDraw then draws only what the base View draws.
     */
    private BitmapSurfaceHolder surfaceHolder;

    public SurfaceHolderWrapperView(Context context) {
        super(context);
    }

    /**
     * This does not invalidate the view, so a new holder shows up only on the next draw pass.
     */
    public void setSurfaceHolder(BitmapSurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The null check lets this view be drawn before setSurfaceHolder is called.
        if (surfaceHolder != null) {
            surfaceHolder.drawCachedBitmapOntoCanvas(canvas);
        }
    }
}
