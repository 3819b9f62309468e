package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.capture.AdView;
import com.lanviza.capture.GLSurfaceWrapperView;
import com.lanviza.capture.RemoveViewUndoCommand;
import com.lanviza.capture.ScreenCaptureListener;
import com.lanviza.capture.SurfaceHolderWrapperView;
import com.lanviza.capture.TextureViewWrapper;
import com.lanviza.capture.UndoAlphaCommand;
import com.lanviza.capture.UndoCommand;
import com.lanviza.capture.UndoTextColorCommand;
import com.lanviza.capture.UndoWillNotDrawCommand;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Renders a view tree into a reused bitmap. Sensitive content is masked and capture hooks are
 * added for surface and texture views only for the duration of the draw.
 */
public class ScreenCapture {

	private Bitmap bitmap = null;
	
	private static final int INPUT_TYPE_TEXT_PASSWORD = InputType.TYPE_TEXT_VARIATION_PASSWORD |
	         InputType.TYPE_CLASS_TEXT;
	private static final int INPUT_TYPE_NUMBER_PASSWORD = InputType.TYPE_NUMBER_VARIATION_PASSWORD |
	         InputType.TYPE_CLASS_NUMBER;
    private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);
	private boolean hideAllUserInput = false;

	private static final String COM_UNITY3D_PLAYER_UNITY_PLAYER = "com.unity3d.player.UnityPlayer";
	
	/**
	 * Undo steps for every temporary change, so the view tree can be put back after drawing.
	 */
	private static class DrawState {
		public List<UndoCommand> undoCommands = new ArrayList<UndoCommand>();
	}
	
	/**
	 * Every change made here must record its undo command; otherwise it stays on screen after the
	 * capture.
	 */
	private void prepareDrawState(View root, Set<Integer> secureViewIds, ScreenCaptureListener listener, DrawState state) {
		
		
		List<SurfaceView> surfaceViews = ViewUtils.filter(root, SurfaceView.class);
		for (SurfaceView sv : surfaceViews) {

			// if will not draw we fix it
			if (sv.willNotDraw()) {
				// With willNotDraw set, the view's own drawing is skipped, so it is switched on
				// for the capture.
				sv.setWillNotDraw(false);
				state.undoCommands.add(new UndoWillNotDrawCommand(sv));
			}
			
			// For GLSurfaceViews we follow a special approach, and append a wrapping view that will
			// trigger the screen capture of the GLSurfaceView after it is done 'drawing' on the canvas,
			// trickly also causing other descendants view of the wrapping view to be drawn in the correct
			// order
			if (sv instanceof GLSurfaceView && listener != null) {
				
				ViewGroup parent = (ViewGroup)sv.getParent();
				int index = ViewUtils.findViewIndex(sv);
				GLSurfaceWrapperView child = new GLSurfaceWrapperView(sv.getContext());
				child.setListener(listener);
				child.setGlSurfaceView((GLSurfaceView)sv);	
				// The wrapper copies the surface view's bounds, so the captured frame lands in the
				// same place.
				child.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
				parent.addView(child, index+1);
				child.invalidate();
				state.undoCommands.add(new RemoveViewUndoCommand(child));
			}

			
			// if the parent of this surface view is UnityView, we append a wrapping Unity view that will trigger
			// the screen capture of Unity 3D engine renderer when is about to render
			ViewGroup parent = (ViewGroup)sv.getParent();
			// Matched by exact class name, so subclasses are not included. Without a listener, no
			// hook is added.
			if (parent.getClass().getName().equals(COM_UNITY3D_PLAYER_UNITY_PLAYER) && listener != null) {
								
				int index = ViewUtils.findViewIndex(sv);
				GLSurfaceWrapperView child = new GLSurfaceWrapperView(sv.getContext());
				child.setListener(listener);
				child.setGlSurfaceView(null);
				// sets the wrapper dimensions equal to the dimensions of the original surface view
				child.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());	
				parent.addView(child, index+1);
				child.invalidate();
				
				state.undoCommands.add(new RemoveViewUndoCommand(child));

			}

			// Corona SDK support
			if (sv.getClass().getName().equals(Strings.CORONA_SURFACE_VIEW) && listener != null) {
				
				int index = ViewUtils.findViewIndex(sv);
				GLSurfaceWrapperView child = new GLSurfaceWrapperView(sv.getContext());
				child.setListener(listener);
				child.setGlSurfaceView(null);
				child.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());	
				parent.addView(child, index+1);
				child.invalidate();
				
				state.undoCommands.add(new RemoveViewUndoCommand(child));
			}
			
			// AIR support
			if (sv.getClass().getName().equals(Strings.AIR_WINDOW_SURFACE_VIEW)) {
				// Null when the holder field could not be patched; in that case no wrapper view is
				// added.
				BitmapSurfaceHolder bitmapSurfaceHolder = patchAirWindowSurfaceView(sv, listener);
				if (bitmapSurfaceHolder != null) {
					
					int index = ViewUtils.findViewIndex(sv);
					SurfaceHolderWrapperView child = new SurfaceHolderWrapperView(sv.getContext());
					child.setSurfaceHolder(bitmapSurfaceHolder);
					child.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());

					parent.addView(child, index+1);
					child.invalidate();
					
					state.undoCommands.add(new RemoveViewUndoCommand(child));
				}
			}
			
		}
		
		// handle android 4.0 texture views 
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			// TextureView exists only from API 14. Every texture view gets a wrapper, even without
			// a listener.
			List<TextureView> textureViews = ViewUtils.filter(root, TextureView.class);
			for (TextureView tv : textureViews) {
				ViewGroup parent = (ViewGroup)tv.getParent();
				int index = ViewUtils.findViewIndex(tv);
				TextureViewWrapper wrapper = new TextureViewWrapper(tv.getContext());
				wrapper.setTextureView(tv);
				wrapper.layout(tv.getLeft(), tv.getTop(), tv.getRight(), tv.getBottom());
				parent.addView(wrapper, index+1);
				wrapper.invalidate();
				state.undoCommands.add(new RemoveViewUndoCommand(wrapper));
			}
		}
		
		// remove input values from password fields
		if( ! hideAllUserInput ) {
			// Only visible text views whose input type holds all bits of the text or the number
			// password type are hidden, by making the text transparent.
			List<TextView> textViews = ViewUtils.filter(root, TextView.class);
			for( TextView tv : textViews ) {
				if( ((tv.getInputType() & INPUT_TYPE_TEXT_PASSWORD) == INPUT_TYPE_TEXT_PASSWORD
					|| (tv.getInputType() & INPUT_TYPE_NUMBER_PASSWORD) == INPUT_TYPE_NUMBER_PASSWORD) && tv.getVisibility() == View.VISIBLE ) {
					UndoTextColorCommand utcc = new UndoTextColorCommand( tv );
					tv.setTextColor(TRANSPARENT);
					state.undoCommands.add(utcc);
				}
			}
		}
		
		// remove input values from all fields if configured
		if( hideAllUserInput ) {
			// In this mode every visible EditText is hidden, password or not. Plain TextViews stay
			// visible.
			List<EditText> editTexts = ViewUtils.filter(root, EditText.class);
			for( EditText et : editTexts ) {
				if(  et.getVisibility() == View.VISIBLE ) {
					UndoTextColorCommand utcc = new UndoTextColorCommand( et );
					et.setTextColor(TRANSPARENT);
					state.undoCommands.add(utcc);
				}
			}
		}

		// set alpha 0 for all secure views
		for( Integer id : secureViewIds ) {
			// Every view carrying the id is hidden, not just the first one.
			List<View> secureViews = ViewUtils.findById(root, id);
			for( View secureView : secureViews ) {
				UndoAlphaCommand uac = new UndoAlphaCommand(secureView);
				// setAlpha needs API 11, which is why takeScreenshot refuses below it when secure
				// ids are set.
				secureView.setAlpha(0.0f);
				state.undoCommands.add(uac);
			}
		}
	}
	
	
	/**
	 * Replaces the AIR view's holder field with a BitmapSurfaceHolder via reflection, only once;
	 * later calls reuse the installed one. Any reflection failure, failed cast or null listener
	 * returns null.
	 */
	private BitmapSurfaceHolder patchAirWindowSurfaceView(SurfaceView sv, ScreenCaptureListener listener) {
		BitmapSurfaceHolder out = null;
		try {
			Class viewClass = sv.getClass();
		
			Field field = viewClass.getDeclaredField(Strings.M_SURFACE_HOLDER);
			field.setAccessible(true);
			Object holder = field.get(sv);
			if (!(holder instanceof BitmapSurfaceHolder)) {
				// converting from whatever holder to our bitmap surface holder
				Log.d(Config.TAG, Strings.CONVERTING_M_SURFACE_HOLDER_TO_OUR_OWN_CLASS_FOR_THE_FIRST_TIME);
				// The listener builds the replacement, and it must be a BitmapSurfaceHolder or the
				// cast fails.
				out = (BitmapSurfaceHolder) listener.onSurfaceHolderCallbackSurfaceViewChanged((SurfaceHolder) holder);
				field.set(sv, out);
				Log.d(Config.TAG, Strings.AIR_WINDOW_SURFACE_VIEW_IS_NOW_PATCHED + holder);
			} else {
				out = (BitmapSurfaceHolder)holder;
			}
			field.setAccessible(false);
		} catch (Exception e) {
			return null;
		}
		return out;
	}


	/**
	 * Undo commands run in the order they were added.
	 */
	private void restoreDrawState(DrawState oldState) {
		for (UndoCommand uc : oldState.undoCommands) {
			uc.execute();
		}		
	}
	
	
	public void setHideAllUserInput( boolean value ) {
		this.hideAllUserInput = value;
	}

	/**
	 * Every path ends with a listener call: the bitmap plus ads on success, or null when capture
	 * is refused or fails.
	 */
	public void takeScreenshot(View view, Set<Integer> secureViewIds, List<View> overlayViews, ScreenCaptureListener listener) {
		try {
				
			// can't mask API<11
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && secureViewIds.size() > 0) {
				Log.v(Config.TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
				listener.onNewScreenshot(null);
				return;
			}
			
			// A view that has not been laid out has zero size and cannot back a bitmap.
			if (view.getWidth() <= 0 || view.getHeight() <= 0) {
				listener.onNewScreenshot(null);
				return;
			}
			
			
			
			// if the bitmap for the view is not initialized, and allocated of the same size, we allocate new one
			if (bitmap != null) {
				// The bitmap is reused across calls and reallocated only when the view size
				// changes. Listeners get the same object each time, and the next capture
				// overwrites it.
				if (bitmap.getWidth() != view.getWidth() || bitmap.getHeight() != view.getHeight()) {
					bitmap = null;
				}
			}
	
			if (bitmap == null) {
				try {
					bitmap = Bitmap.createBitmap(
							view.getWidth(), view.getHeight(),
							Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError oome ) {
					Log.e( Config.TAG, Strings.COULD_NOT_ALLOCATE_SCREENSHOT_BITMAP_OUT_OF_MEMORY_ERROR );
					bitmap = null;
					listener.onNewScreenshot(null); 
					return;
				}				
			}
			
			// The reused bitmap is cleared, so no pixels of the previous capture remain.
			bitmap.eraseColor(TRANSPARENT);
			// create a new canvas around the bitmap so can get de view to draw on it
			Canvas canvas = new Canvas(bitmap);
			// This changes the live view tree; it is put back right after the main draw, even when
			// preparing or drawing throws.
			DrawState oldState = new DrawState();
			try {
				prepareDrawState(view, secureViewIds, listener, oldState);
				// draw view onto canvas
				view.draw(canvas);
			} finally {
				// Restored before overlays are drawn, because each overlay prepares and restores
				// its own state.
				restoreDrawState(oldState);
			}

			if( overlayViews != null ) {
				drawOverlays(canvas, secureViewIds, overlayViews);
			}
			
			List<AdView> ads = detectScreenshotAds(view);
			listener.onNewScreenshot(bitmap,ads);
		} catch (Exception e) {
			Log.e(Config.TAG, "Exception while drawing view tree", e);
			listener.onNewScreenshot(null); 
		} 
	}

	private List<AdView> detectScreenshotAds(View root) {
		// Null, not an empty list, means no view class matched the ad prefix.
		List<View> ads = ViewUtils.filterPrefix( root, Strings.COM_GOOGLE_ADS_AD_VIEW );
		if( ads.size() == 0 ) {
			return null;
		}
		
		// get ads screen rects
		List<AdView> rects = new ArrayList<AdView>();
		for( View adView : ads ) {
			int width = adView.getMeasuredWidth();
			int height = adView.getMeasuredHeight();
			
			// Ads not yet measured are left out, so the returned list may still be empty.
			if( width > 0 && height > 0 ) {
				
				int[] loc = new int[2];
				adView.getLocationOnScreen(loc);
				// Screen rect from location and measured size; at (0,1700) with 1080x150 this
				// gives (0,1700)-(1080,1850).
				Rect rect = new Rect( loc[0], loc[1], loc[0]+width, loc[1]+height );
				rects.add( new AdView(Strings.COM_GOOGLE_ADS_AD_VIEW,adView,rect) );
			}
		}
		
		return rects;
	}


	private void drawOverlays(Canvas canvas, Set<Integer> secureViewIds, List<View> overlayViews) {
		// One array and one matrix are reused for all overlays.
		int[] loc = new int[2];
		Matrix matrix = new Matrix();
		
		for( View overlayView : overlayViews ) {

			// Overlays whose own id is secure are skipped entirely; secure descendants are hidden
			// by prepareDrawState.
			if( secureViewIds.contains(overlayView.getId()) ) {
				// skip secure views
				continue;
			}
			
			// get hierarchy location of an overlay view relative to windows location on screen
			overlayView.getLocationOnScreen(loc);
			// setMatrix replaces rather than concatenates, so each overlay is placed only by its
			// own screen offset.
			matrix.setTranslate(loc[0], loc[1]);
			canvas.setMatrix(matrix);
			
			// draw hierarchy of overlay very much the same as when is drawn on screen (note that this does not capture SurfaceViews)
			DrawState state = new DrawState();
			try {
				prepareDrawState(overlayView, secureViewIds, null, state);
				overlayView.draw(canvas);
			} finally {
				restoreDrawState(state);
			}
		}
	}
}
