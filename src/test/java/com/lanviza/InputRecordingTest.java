/*
 * Checks that a touch and a key dispatched to the decor view reach the activity once each and are
 * also recorded as input events. The recorded touch coordinates must be scaled. Recording is
 * started through ScreenRecordingTest.beginRecording, and the input is dispatched only after the
 * first screenshot arrives.
 */
package com.lanviza;

import static com.lanviza.SessionFixture.eventsOfType;
import static com.lanviza.SessionFixture.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanviza.stubs.ServiceStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputRecordingTest {

    @Test
    public void touchesAndKeysAreRecordedScaledAndStillReachTheActivity() throws Exception {
        RecordedActivity activity = Robolectric.buildActivity(RecordedActivity.class).setup().get();
        ServiceStandIn service = ScreenRecordingTest.beginRecording(activity);
        String token = service.sessionTokens().get(0);
        // The screenshot task installs the input recording on the activity's window.
        waitFor("the first screenshot", () -> !service.requests(Strings.REST_METHOD_ADD_SCREENSHOT).isEmpty());

        View decor = activity.getWindow().getDecorView();
        // Worked numbers: the touch at (101, 60) is expected back as (50, 30), which fits a scale
        // of 0.5 with the fraction dropped (50.5 becomes 50).
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 101, 60, 0));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Asserted right after dispatch with no waiting, so the events must reach the activity
        // during the dispatch call itself.
        assertEquals(1, activity.touches);
        assertEquals(1, activity.keys);

        // The input events are read in order, so the touch is expected at index 0 and the key at
        // index 1.
        SessionFixture.waitLogging("both input events", () -> eventsOfType(service, token, Event.EVENT_TYPE_INPUT, 0).size() >= 2);
        List<JSONObject> input = eventsOfType(service, token, Event.EVENT_TYPE_INPUT, 0);
        JSONObject touched = input.get(0).getJSONObject("data");
        assertEquals(50, touched.getInt("x"));
        assertEquals(30, touched.getInt("y"));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, input.get(1).getJSONObject("data").getInt("kc"));
    }
}
