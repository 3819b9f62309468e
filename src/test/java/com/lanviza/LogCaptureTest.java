package com.lanviza;

import static com.lanviza.SessionFixture.eventsOfType;
import static com.lanviza.SessionFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.lanviza.stubs.ServiceStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One session with log capture only, begun once for this JVM; the app's log comes through the
 * logcat stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {

    private static ServiceStandIn service;
    private static String token;

    @Before
    public void beginOnce() throws Exception {
        // The static fields outlive each test instance, so this guard keeps begin to a single
        // call.
        if (service != null) {
            return;
        }
        service = SessionFixture.startService("logcat");
        LanviZa.begin(Robolectric.buildActivity(Activity.class).setup().get(), SessionFixture.API_KEY);
        token = SessionFixture.waitForSession(service);
    }

    /**
     * Scans every log event the session has sent so far and returns the data of the first one with
     * exactly this tag and text, or null.
     */
    private static JSONObject logged(String tag, String text) throws Exception {
        for (JSONObject event : eventsOfType(service, token, Event.EVENT_TYPE_LOG, 0)) {
            JSONObject data = event.getJSONObject("data");
            if (data.getString("tag").equals(tag) && data.getString("text").equals(text)) {
                return data;
            }
        }
        return null;
    }

    private static void waitForLine(String tag, String text) throws Exception {
        SessionFixture.waitLogging("the log line " + text, () -> logged(tag, text) != null);
    }

    @Test
    public void checkpointsAndTheAppsLogLinesBecomeLogEvents() throws Exception {
        LanviZa.addCheckpoint("level 2 reached");
        Log.w("GameLoop", "frame took 40 ms");

        // The checkpoint text arrives as a log line under the lanviza-checkpoint tag.
        waitForLine("lanviza-checkpoint", "level 2 reached");
        waitForLine("GameLoop", "frame took 40 ms");
        // The level is recorded as a single letter, W for a Log.w line.
        assertEquals("W", logged("GameLoop", "frame took 40 ms").getString("level"));
    }

    @Test
    public void aCorrelationIdLogLineSendsTheUserData() throws Exception {
        // A line under this tag alone, with no setCorrelationId call, must lead to a set-user-data
        // request carrying the text as correlationId.
        Log.i("lanviza-correlation-id", "user-from-log");

        waitFor("set-user-data", () -> !service.requests(Strings.REST_METHOD_SET_USER_DATA).isEmpty());
        ServiceStandIn.Request sent = service.requests(Strings.REST_METHOD_SET_USER_DATA).get(0);
        assertEquals("user-from-log", new JSONObject(sent.params.get("data")).getString("correlationId"));
    }

    @Test
    public void pauseMutesTheLogReaderAndResumeUnmutesIt() throws Exception {
        Log.i("app", "before pause");
        waitForLine("app", "before pause"); // the reader has caught up with the log
        LanviZa.pause();
        Log.i("app", "while paused");
        // Two seconds give the reader time to pick up the paused line, had it not been muted.
        Thread.sleep(2000);
        LanviZa.resume();
        Log.i("app", "after resume");

        waitForLine("app", "after resume");
        // Checked only after the post-resume line arrived, so by then the reader has passed the
        // point where the paused line was written.
        assertEquals(null, logged("app", "while paused"));
    }

    @Test
    public void aLocationWithGpsOffGivesNoEvent() throws Exception {
        LanviZa.addLocation(new Location("gps"));
        // The check runs only after this log line arrives, so it does not run the moment the
        // location is added.
        waitForLine("app", "line 49");
        assertTrue(eventsOfType(service, token, Event.EVENT_TYPE_GPS, 0).isEmpty());
    }
}
