package com.lanviza;

import static com.lanviza.SessionFixture.eventsOfType;
import static com.lanviza.SessionFixture.waitFor;
import static com.lanviza.SessionFixture.waitForTypes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanviza.stubs.ServiceStandIn;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One session with video at medium quality (scaling 0.5, JPEG quality 64), begun once for this JVM;
 * each test opens a screen of its own, as Robolectric closes the windows after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {

    private static ServiceStandIn service;
    private static String token;
    private static int screens = 0;
    private RecordedActivity activity;
    private ServiceStandIn.Request shown;

    @Before
    public void beginOnceAndOpenAScreen() throws Exception {
        activity = Robolectric.buildActivity(RecordedActivity.class).setup().get();
        if (service == null) {
            service = SessionFixture.startService("logcat,video,screenshot-interval=0.5,video-quality=medium");
            LanviZa.begin(activity, SessionFixture.API_KEY);
            token = SessionFixture.waitForSession(service);
        }
        shown = showAndWaitForTheUpload("Screen " + ++screens);
    }

    private static List<ServiceStandIn.Request> screenshots() {
        return service.requests(Strings.REST_METHOD_ADD_SCREENSHOT);
    }

    private static void waitForScreenshots(final int count) throws Exception {
        waitFor(count + " screenshot uploads", new Callable<Boolean>() {
            public Boolean call() {
                return screenshots().size() >= count;
            }
        });
    }

    /** Changes what is on screen and waits until its frame was uploaded. */
    private ServiceStandIn.Request showAndWaitForTheUpload(String text) throws Exception {
        int before = screenshots().size();
        activity.text.setText(text);
        waitForScreenshots(before + 1);
        Thread.sleep(500);
        return screenshots().get(before);
    }

    @Test
    public void theActivityIsUploadedScaledAndAnUnchangedScreenIsNotSentAgain() throws Exception {
        assertEquals("1", screenshots().get(0).params.get("seq"));
        assertEquals(token, shown.params.get("sessionToken"));
        assertEquals(RecordedActivity.class.getName(), shown.params.get(Strings.ACTIVITY_NAME));
        assertEquals("0", shown.params.get("type"));
        View root = activity.getWindow().getDecorView();
        Bitmap jpeg = BitmapFactory.decodeByteArray(shown.body, 0, shown.body.length);
        assertEquals(root.getWidth() / 2, jpeg.getWidth());
        assertEquals(root.getHeight() / 2, jpeg.getHeight());

        int sent = screenshots().size();
        for (int i = 0; i < 40; i++) {
            LanviZa.takeScreenshot();
            waitFor("a tick", new Callable<Boolean>() {
                public Boolean call() {
                    return true;
                }
            });
        }
        assertEquals("uploads of an unchanged screen", sent, screenshots().size());

        ServiceStandIn.Request changed = showAndWaitForTheUpload("Changed screen");
        assertEquals(Integer.parseInt(shown.params.get("seq")) + 1, Integer.parseInt(changed.params.get("seq")));
    }

    @Test
    public void aFailedUploadIsResentWithTheSameSeqAndBytesAndTheNextFrameGetsTheNextSeq() throws Exception {
        service.failNext(Strings.REST_METHOD_ADD_SCREENSHOT, 1);
        ServiceStandIn.Request failed = showAndWaitForTheUpload("Failing screen");
        assertTrue(failed.failed);
        waitForScreenshots(screenshots().indexOf(failed) + 2);
        ServiceStandIn.Request resent = screenshots().get(screenshots().indexOf(failed) + 1);
        assertFalse(resent.failed);
        assertEquals(failed.params.get("seq"), resent.params.get("seq"));
        assertArrayEquals(failed.body, resent.body);

        ServiceStandIn.Request next = showAndWaitForTheUpload("Screen after the failure");
        assertEquals(Integer.parseInt(failed.params.get("seq")) + 1, Integer.parseInt(next.params.get("seq")));
    }

    @Test
    public void touchesAndKeysAreRecordedScaledAndStillReachTheActivity() throws Exception {
        long since = System.currentTimeMillis();
        View decor = activity.getWindow().getDecorView();
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 101, 60, 0);
        decor.dispatchTouchEvent(touch);
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, activity.touches);
        assertEquals(1, activity.keys);

        waitForTypes(service, token, since, Event.EVENT_TYPE_INPUT);
        waitFor("both input events", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                SessionFixture.logABatch();
                return eventsOfType(service, token, Event.EVENT_TYPE_INPUT, since).size() >= 2;
            }
        });
        List<JSONObject> input = eventsOfType(service, token, Event.EVENT_TYPE_INPUT, since);
        JSONObject touched = input.get(0).getJSONObject("data");
        assertEquals(50, touched.getInt("x"));
        assertEquals(30, touched.getInt("y"));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, input.get(1).getJSONObject("data").getInt("kc"));
    }
}
