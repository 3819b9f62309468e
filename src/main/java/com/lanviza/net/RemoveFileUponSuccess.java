/*
 * Response handler that deletes the named file once the request succeeds; on failure the file
 * stays in place.
 */
package com.lanviza.net;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;

public class RemoveFileUponSuccess extends AsyncHttpResponseHandler {
    private String filename;

    public RemoveFileUponSuccess(String filename) {
        this.filename = filename;
    }

    @Override
    public void onSuccess(String s) {
        super.onSuccess(s);
        try {
            File file = new File(filename);
            // The result of delete() is ignored, and exceptions are swallowed.
            file.delete();
        } catch (Exception e) {
        }
    }
}
