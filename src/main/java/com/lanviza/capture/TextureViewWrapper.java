/*
 * Draws the current frame of an attached TextureView, copied with getBitmap, at the origin and
 * unscaled onto this view's canvas; before setTextureView is called, nothing is drawn.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

/**
 * TextureView getBitmap wrapper
 */
public class TextureViewWrapper extends View {
    private TextureView textureView;

    public TextureViewWrapper(Context context) {
        super(context);
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any exception or OutOfMemoryError during the frame copy or drawing is swallowed, so it
        // never escapes onDraw.
        try {
            if (textureView != null) {
                final Bitmap bitmap = textureView.getBitmap();
                canvas.drawBitmap(bitmap, new Matrix(), new Paint());
            }
        } catch (OutOfMemoryError e) {
            // ignore exception
        } catch (Exception e) {
            // ignore exception
        }
    }

}
