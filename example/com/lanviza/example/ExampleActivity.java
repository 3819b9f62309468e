package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.LanviZa;

/**
 * The SDK's example: an activity as an app would write it.
 */
public class ExampleActivity extends Activity {

    public static final String API_KEY = "example-api-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanviZa.begin(this, API_KEY);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Hello from the LanviZa example");
        EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("hunter2");
        TextView secret = new TextView(this);
        secret.setId(1001);
        secret.setText("Card 4111 1111 1111 1111");
        layout.addView(text);
        layout.addView(password);
        layout.addView(secret);
        setContentView(layout);
        // Called after setContentView, so the view is already in the activity's window when it is
        // passed in.
        LanviZa.hideView(secret);

        LanviZa.sendUserFeedback("The example works");
        LanviZa.setCorrelationId("example-user-42");
        LanviZa.addCheckpoint("example-started");
        LanviZa.takeScreenshot();
    }
}
