/*
 * Wraps a SurfaceHolder so that drawing goes to an off-screen ARGB_8888 bitmap, and a copy of the
 * last frame is kept. Most methods pass straight through to the wrapped holder. lockCanvas locks
 * the real surface and hands out a canvas over a new bitmap. unlockCanvasAndPost copies that
 * bitmap onto the locked surface canvas before posting it. drawCachedBitmapOntoCanvas can later
 * paint the same frame somewhere else.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class BitmapSurfaceHolder implements SurfaceHolder {

	private SurfaceHolder delegate;
	/**
	 * Holds the surface canvas from the latest lock; unlockCanvasAndPost draws the cached bitmap
	 * onto it before posting.
	 */
	private Canvas lockedCanvas = null;
	private Canvas cacheCanvas = null;
	private Bitmap cacheBitmap = null;

	private static int index = 0;

	public BitmapSurfaceHolder(SurfaceHolder holder) {
		delegate = holder;
	}

    @Override
    public void addCallback(Callback callback) {
        delegate.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        delegate.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return delegate.isCreating();
    }

    @Override
    @Deprecated
    public void setType(int i) {
        delegate.setType(i);
    }

    @Override
    public void setFixedSize(int i, int i2) {
        delegate.setFixedSize(i,i2);
    }

    @Override
    public void setSizeFromLayout() {
        delegate.setSizeFromLayout();
    }

    @Override
    public void setFormat(int i) {
        delegate.setFormat(i);
    }

    @Override
    public void setKeepScreenOn(boolean b) {
        delegate.setKeepScreenOn(b);
    }

	@Override
	public Canvas lockCanvas() {
		lockedCanvas = delegate.lockCanvas();
		if (lockedCanvas == null) {
			return null;
		}
		
		// If the bitmap cannot be allocated, the real surface canvas is returned, so drawing still
		// reaches the screen but no new frame is cached.
		try {
			cacheBitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(),
					Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cacheBitmap);
			return cacheCanvas;
		} catch (Exception e) {
			return lockedCanvas;
		} catch (OutOfMemoryError e) {
			return lockedCanvas;
		}
		
		
	}

	@Override
	public Canvas lockCanvas(Rect rect) {
		lockedCanvas = delegate.lockCanvas(rect);
		try {
			cacheBitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(),
					Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cacheBitmap);
			return cacheCanvas;
		} catch (Exception e) {
			return lockedCanvas;
		} catch (OutOfMemoryError e) {
			return lockedCanvas;
		}
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// If happened to be exactly what we handed out, then the original canvas needs to be unlocked
		if (canvas == cacheCanvas) {
			

			// Copies the frame drawn off-screen onto the surface at identity transform, then posts
			// the surface canvas.
			lockedCanvas.drawBitmap(cacheBitmap, new Matrix(), new Paint());
			delegate.unlockCanvasAndPost(lockedCanvas);
			
		} else {
			delegate.unlockCanvasAndPost(canvas);
		}
	}

    @Override
    public Rect getSurfaceFrame() {
        return delegate.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return delegate.getSurface();
    }

    /**
     * Paints the bitmap from the most recent lock at identity transform; does nothing before the
     * first successful lock.
     */
    public void drawCachedBitmapOntoCanvas(Canvas canvas) {
    	if (cacheBitmap != null) {
    		canvas.drawBitmap(cacheBitmap, new Matrix(), new Paint());
    	}
    }

}
