package com.lanviza.utils;

import android.content.DialogInterface;

public class DialogUtils {

	/**
	 * Null dialogs are ignored, and any exception from dismiss is swallowed.
	 */
	public static void safeDismiss(DialogInterface dialog) {
	  try {
	    if (dialog != null) {
	    	dialog.dismiss();
	    }
    } catch (Exception e) {
    	// may not exist
    }
	  
	}

}
