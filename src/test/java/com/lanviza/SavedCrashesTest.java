package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.crashhandler.CrashReporter;
import com.lanviza.net.RestClient;
import com.lanviza.stubs.ServiceStandIn;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedCrashesTest {

    @Test
    public void theNextBeginSendsSavedTracesAndDeletesOnlyTheSentOnes() throws Exception {
        ServiceStandIn service = SessionFixture.startService("cpu");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RestClient client = new RestClient(service.url());

        // An earlier run: two sessions crashed, and neither report got through.
        List<String> tokens = new ArrayList<String>();
        tokens.add(SessionFixture.startSessionAt(service));
        tokens.add(SessionFixture.startSessionAt(service));
        service.failNext(Strings.REST_METHOD_ADD_CRASHREPORT, 2);
        CrashReporter earlierRun = new CrashReporter(client, activity.getFilesDir().getAbsolutePath());
        for (String token : tokens) {
            earlierRun.uploadStackTrace(token, new IllegalStateException("crash in " + token));
        }
        // Both first uploads must have been answered before begin runs, so the two traces are
        // already on disk when the SDK looks for them.
        SessionFixture.waitFor("two failed reports", () -> service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).size() == 2);

        // This run: one of the two uploads fails again.
        service.failNext(Strings.REST_METHOD_ADD_CRASHREPORT, 1);
        LanviZa.begin(activity, SessionFixture.API_KEY);
        SessionFixture.waitFor("two more reports", () -> service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).size() == 4);
        // The extra half second lets the SDK finish deleting sent files after the responses
        // arrive, before the directory is listed.
        Thread.sleep(500);

        File[] left = activity.getFilesDir().listFiles(new PrefixFilenameFilter("lanviza-stacktrace."));
        assertEquals(1, left.length);
        for (ServiceStandIn.Request report : service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).subList(2, 4)) {
            String token = report.params.get("sessionToken");
            assertTrue(new JSONObject(report.params.get("data")).getString("message").contains("crash in " + token));
            // A trace file's name holds its session token after the prefix, so the one file left
            // must match the report that failed and no other.
            assertEquals(report.failed, left[0].getName().startsWith("lanviza-stacktrace." + token + "."));
        }
    }
}
