package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.Event;
import com.lanviza.config.Options;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Wraps a window's existing callback. Key and touch input are queued as events, and every call is
 * forwarded unchanged to the wrapped callback.
 */
public class TouchHelper implements Window.Callback {
	
	private static final int INPUT_TYPE_TOUCH = 0;
	private static final int INPUT_TYPE_KEY = 1;
	
	/**
	 * Weak keys let windows be collected. Keeping one entry per window stops a window's callback
	 * from being wrapped twice.
	 */
	private static final WeakHashMap<Window, TouchHelper> installed =
		new WeakHashMap<Window, TouchHelper>();
	
	public static void installTouchCallback(View[] decorViews, EventQueue eventQueue, Options options) {
		for (View view : decorViews) {
			Context context = view.getContext();
			// Views whose context is not an Activity are skipped.
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				Window window = activity.getWindow();
				if (!installed.containsKey(window)) {
					// The current callback is captured before it is replaced, so every forwarded
					// call still reaches it.
					TouchHelper touchHelper = new TouchHelper(eventQueue, options, window.getCallback());
					installed.put(window, touchHelper);
					window.setCallback(touchHelper);
				}
			}
		}
	}
	
	
	// ------
	// instance things
	
	private final EventQueue queue;
	private final Options options;
	private final Window.Callback callback;
	
	private TouchHelper(EventQueue queue, Options options, Window.Callback callback) {
		this.queue = queue;
		this.options = options;
		this.callback = callback;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			// Failures while recording are swallowed, so the event is always forwarded.
			Map<String, Integer> data = new HashMap<String, Integer>(4);
			data.put("t", INPUT_TYPE_KEY);
			data.put("act", event.getAction());
			data.put("kc", event.getKeyCode());
			Event e = new Event(Event.EVENT_TYPE_INPUT, data);
			queue.add(e);
		} catch (Exception e) {
			// ignore
		}
		// Returns the wrapped callback's result, so whether the event is consumed stays unchanged.
		return this.callback.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return this.callback.dispatchKeyShortcutEvent(event);
	}
	
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		try {
			float rawX = event.getRawX();
			float rawY = event.getRawY();

			// Raw screen coordinates are scaled by the video scaling option and truncated toward
			// zero. For example, raw 501 with scaling 0.5 gives 250.
			int x = (int)(rawX * options.getVideoScaling()); 
			int y = (int)(rawY * options.getVideoScaling());
			
			Map<String, Integer> data = new HashMap<String, Integer>(4);
			data.put("t", INPUT_TYPE_TOUCH);
			data.put("act", event.getAction());
			data.put("x", x);
			data.put("y", y);
			Event e = new Event(Event.EVENT_TYPE_INPUT, data);
			queue.add(e);
		} catch (Exception e) {
			// ignore
		}
		return this.callback.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return callback.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return this.callback.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return this.callback.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return this.callback.onCreatePanelView(featureId);
	}
	
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return this.callback.onCreatePanelMenu(featureId, menu);
	}
	
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return this.callback.onPreparePanel(featureId, view, menu);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return this.callback.onMenuOpened(featureId, menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return this.callback.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		this.callback.onWindowAttributesChanged(attrs);
	}
	
	@Override
	public void onContentChanged() {
		this.callback.onContentChanged();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.callback.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onAttachedToWindow() {
		this.callback.onAttachedToWindow();
	}
	
	@Override
	public void onDetachedFromWindow() {
		this.callback.onDetachedFromWindow();
	}
	
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		this.callback.onPanelClosed(featureId, menu);
	}
	
	@Override
	public boolean onSearchRequested() {
		return this.callback.onSearchRequested();
	}
	
	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return this.callback.onSearchRequested(searchEvent);
	}
	
	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return this.callback.onWindowStartingActionMode(callback, type);
	}
	
	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		// Action-mode calls are forwarded only on API 11 and up. Below that, this returns null and
		// the two methods after it do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return this.callback.onWindowStartingActionMode(callback);
		} else {
			return null;
		}
	}
	
	@Override
	public void onActionModeStarted(ActionMode mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			callback.onActionModeStarted(mode);
		}
	}
	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			callback.onActionModeFinished(mode);
		}
	}
}
