/*
 * Checks the crash path with a live session. The uncaught exception is saved to a file named with
 * the session token and sent as a crash report whose data matches the saved JSON. It is also
 * passed on to the earlier default handler, and a second crash must reach that handler too.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.stubs.ServiceStandIn;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashWithSessionTest {

    @Test
    public void aCrashIsSavedAndSentUnderTheSessionThenTheEarlierHandlerGetsIt() throws Exception {
        SessionFixture.PlatformHandler platform = new SessionFixture.PlatformHandler();
        Thread.setDefaultUncaughtExceptionHandler(platform);
        ServiceStandIn service = SessionFixture.startService("cpu");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, SessionFixture.API_KEY);
        String token = SessionFixture.waitForSession(service);

        // A cause is attached so the test can check that the sent trace keeps its Caused by
        // section.
        IllegalStateException crash = new IllegalStateException("boom", new RuntimeException("the cause"));
        SessionFixture.crashOnAThread(crash);

        assertSame(crash, platform.crash);
        // The prefix ends with the token and a dot, so only this session's stack-trace files
        // match, and exactly one must exist.
        File[] saved = activity.getFilesDir().listFiles(new PrefixFilenameFilter("lanviza-stacktrace." + token + "."));
        assertEquals(1, saved.length);
        JSONObject savedData = new JSONObject(FileUtils.readEntireFile(saved[0])).getJSONObject("data");

        SessionFixture.waitFor("the crash report", () -> !service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).isEmpty());
        ServiceStandIn.Request report = service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).get(0);
        assertEquals(token, report.params.get("sessionToken"));
        JSONObject data = new JSONObject(report.params.get("data"));
        // Here the message is the trace's first line with the class name, whereas the anonymous
        // report in CrashBeforeSessionTest carries the bare message.
        assertEquals("java.lang.IllegalStateException: boom", data.getString("message"));
        assertTrue(data.getString("stackTrace").contains("Caused by: java.lang.RuntimeException: the cause"));
        assertTrue(data.getLong("timestamp") > 0);
        // Equal JSON strings show that the sent data is the saved data unchanged.
        assertEquals(savedData.toString(), data.toString());

        IllegalStateException later = new IllegalStateException("again");
        SessionFixture.crashOnAThread(later);
        assertSame("a later crash goes to the earlier handler", later, platform.crash);
    }
}
