package com.lanviza.capture;

import android.graphics.Rect;
import android.view.View;

/**
 * Wraps information about an ad view: ad network, view instance, view bounds
 */
public class AdView {

	private Rect rect;
	private String adNetwork;
	private View view;

	/**
	 * All three values are kept as given, not copied, so later changes the caller makes to the
	 * Rect also show through getRect.
	 */
	public AdView(String adNetwork, View view, Rect rect) {
		this.rect = rect;
		this.adNetwork = adNetwork;
		this.view = view;
	}

	public String getAdNetwork() {
		return adNetwork;
	}

	public Rect getRect() {
		return rect;
	}

	public View getView() {
		return view;
	}
}
