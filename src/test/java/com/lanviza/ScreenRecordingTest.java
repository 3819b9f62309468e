package com.lanviza;

import static com.lanviza.SessionFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.lanviza.stubs.ServiceStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {

    private ServiceStandIn service;
    private RecordedActivity activity;

    /** A session with video at medium quality (scaling 0.5, JPEG quality 64) on a RecordedActivity. */
    static ServiceStandIn beginRecording(RecordedActivity activity) throws Exception {
        ServiceStandIn service = SessionFixture.startService("logcat,video,screenshot-interval=0.5,video-quality=medium");
        LanviZa.begin(activity, SessionFixture.API_KEY);
        SessionFixture.waitForSession(service);
        return service;
    }

    private List<ServiceStandIn.Request> screenshots() {
        return service.requests(Strings.REST_METHOD_ADD_SCREENSHOT);
    }

    /**
     * The pause after the count is reached lets an upload that should not happen show up before
     * the next assertion.
     */
    private void waitForScreenshots(int count) throws Exception {
        waitFor(count + " screenshot uploads", () -> screenshots().size() >= count);
        Thread.sleep(300);
    }

    @Test
    public void framesAreUploadedScaledOnlyWhenTheScreenChangesAndAFailedUploadIsResent() throws Exception {
        ActivityController<RecordedActivity> controller = Robolectric.buildActivity(RecordedActivity.class).setup();
        activity = controller.get();
        service = beginRecording(activity);
        waitForScreenshots(1);

        ServiceStandIn.Request first = screenshots().get(0);
        assertEquals(service.sessionTokens().get(0), first.params.get("sessionToken"));
        assertEquals(RecordedActivity.class.getName(), first.params.get(Strings.ACTIVITY_NAME));
        assertEquals("0", first.params.get("type"));
        assertEquals("1", first.params.get("seq"));
        View root = activity.getWindow().getDecorView();
        Bitmap jpeg = BitmapFactory.decodeByteArray(first.body, 0, first.body.length);
        // Medium quality scales by 0.5, so a 480-pixel-wide root gives a 240-pixel-wide JPEG.
        assertEquals(root.getWidth() / 2, jpeg.getWidth());
        assertEquals(root.getHeight() / 2, jpeg.getHeight());
        // The activity is drawn once: its half-transparent square comes out as on screen.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        activity.square.getLocationInWindow(at);
        // Point (100, 100) inside the square is its centre, read from the JPEG at half those
        // coordinates; the tolerance of 4 allows for JPEG loss.
        int x = at[0] + 100, y = at[1] + 100;
        assertEquals(Color.red(screen.getPixel(x, y)), Color.red(jpeg.getPixel(x / 2, y / 2)), 4);

        // Forty forced screenshots of a screen that has not changed must add no upload.
        for (int i = 0; i < 40; i++) {
            LanviZa.takeScreenshot();
            waitFor("a tick", () -> true);
        }
        assertEquals("uploads of an unchanged screen", 1, screenshots().size());

        activity.text.setText("Second screen");
        waitForScreenshots(2);
        assertEquals("2", screenshots().get(1).params.get("seq"));

        // A failed upload is resent with the same seq and bytes; the next frame takes the next seq.
        service.failNext(Strings.REST_METHOD_ADD_SCREENSHOT, 1);
        activity.text.setText("Third screen");
        // Four uploads are awaited here, counting the failed third frame and its resend.
        waitForScreenshots(4);
        ServiceStandIn.Request failed = screenshots().get(2);
        ServiceStandIn.Request resent = screenshots().get(3);
        assertTrue(failed.failed);
        assertFalse(resent.failed);
        // The resend keeps seq 3 and the next frame takes 4, so a failure does not use up a
        // number.
        assertEquals("3", resent.params.get("seq"));
        assertArrayEquals(failed.body, resent.body);

        activity.text.setText("Fourth screen");
        waitForScreenshots(5);
        assertEquals("4", screenshots().get(4).params.get("seq"));

        // A frame whose activity is gone by the time it is processed is dropped; capture goes on.
        ShadowLooper frames = shadowOf(screenshotLooper());
        frames.pause();
        activity.text.setText("Fifth screen");
        waitFor("a captured frame", () -> !frames.isIdle());
        controller.pause().stop().destroy();
        frames.unPause();
        // A new activity gives capture a screen to work on, and the sixth upload shows that
        // capture went on after the dropped frame.
        Robolectric.buildActivity(RecordedActivity.class).setup();
        waitForScreenshots(6);
    }

    /**
     * Scans every live thread for the SDK's handler thread by name, and fails the test if none is
     * found.
     */
    private static Looper screenshotLooper() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("lanviza-screenshot-handler")) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        throw new AssertionError("no screenshot handler");
    }
}
