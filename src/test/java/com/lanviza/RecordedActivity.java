/*
 * A test screen that shows a large text above a 200 by 200 half-transparent square in a vertical
 * layout, and counts every touch and key event that reaches it before passing each one on to the
 * normal dispatch.
 */
package com.lanviza;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An app's screen for the recording tests: one text, a half-transparent square over the window
 * background, and the input it received.
 */
public class RecordedActivity extends Activity {

    TextView text;
    View square;
    int touches = 0;
    int keys = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        text.setText("First screen");
        text.setTextSize(40);
        square = new View(this);
        // Alpha 128 of 255 lets the window background show through, so a capture that drew the
        // square twice would come out darker than the screen.
        square.setBackgroundColor(Color.argb(128, 0, 0, 0));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(square, 200, 200);
        setContentView(layout);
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
