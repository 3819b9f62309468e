package com.lanviza;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * An app's screen for the recording tests: one text, and the input it received.
 */
public class RecordedActivity extends Activity {

    TextView text;
    int touches = 0;
    int keys = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        text.setText("First screen");
        text.setTextSize(40);
        setContentView(text);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touches++;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        keys++;
        return super.dispatchKeyEvent(event);
    }
}
