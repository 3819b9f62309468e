/*
 * Bundles the parameters, JPEG bytes and response handler for one screenshot upload into a single
 * object whose final fields are set only in the constructor.
 */
package com.lanviza;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Map;

public class ScreenshotPostHolder {

	public final Map<String,String> params;
	public final byte[] jpegByteArray;
	public final AsyncHttpResponseHandler screenshotResponseHandler;
	
	public ScreenshotPostHolder( Map<String,String> params, byte[] jpegByteArray, AsyncHttpResponseHandler screenshotResponseHandler ) {
		this.params = params;
		this.jpegByteArray = jpegByteArray;
		this.screenshotResponseHandler = screenshotResponseHandler;
	}
}
