/*
 * Installs a CrashHandler whose AppStateProvider has no session and no files directory, then
 * throws an uncaught exception on another thread. It checks that the exception still reaches the
 * handler that was the default before install. It also checks that the service gets one anonymous
 * crash form: project, build and tester ids from the session asset, the provider's device JSON,
 * and the exception's message and stack trace.
 */
package com.lanviza.crashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanviza.AppStateProvider;
import com.lanviza.Session;
import com.lanviza.SessionAsset;
import com.lanviza.SessionFixture;
import com.lanviza.Strings;
import com.lanviza.net.RestClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.stubs.ServiceStandIn;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CrashHandler as a caller uses it, before any session: an anonymous form post.
 */
@RunWith(RobolectricTestRunner.class)
public class AnonymousCrashHandlerTest {

    @Test
    public void aCrashWithoutASessionIsPostedAnonymouslyWithTheAssetsIds() throws Exception {
        // Built directly with empty options; no session is ever started on it, so only anonymous
        // requests can arrive.
        ServiceStandIn service = new ServiceStandIn(SessionFixture.API_KEY, "");
        // The asset JSON from the service holds fixed project, build and tester ids and names this
        // service's URL as serverEndpoint; the report is compared against these ids.
        final SessionAsset asset = new SessionAsset(RuntimeEnvironment.getApplication(), service.sessionAssetJson());
        final JSONObject deviceData = new JSONObject().put("deviceModel", "Robolectric");
        AppStateProvider provider = new AppStateProvider() {
            public String filesDirPath() { return null; }
            public Session session() { return null; }
            public SessionAsset sessionAsset() { return asset; }
            public JSONObject deviceData() { return deviceData; }
            public boolean hasAppCrashed() { return CrashHandler.hasAppCrashed(); }
        };
        SessionFixture.PlatformHandler platform = new SessionFixture.PlatformHandler();
        // Set before install, so this is the default handler that CrashHandler finds; assertSame
        // below checks that the crash was passed on to it.
        Thread.setDefaultUncaughtExceptionHandler(platform);
        new CrashHandler(new EventQueue(), provider, new RestClient(service.url())).install();

        IllegalStateException crash = new IllegalStateException("crash before the session");
        // The asserts below read the report without waiting, so the anonymous post must have
        // happened by the time crashOnAThread returns.
        SessionFixture.crashOnAThread(crash);

        assertSame(crash, platform.crash);
        Map<String, String> report = service.requests(Strings.REST_METHOD_ADD_ANONYMOUS_CRASH).get(0).params;
        assertEquals(String.valueOf(asset.getProjectId()), report.get("projectId"));
        assertEquals(String.valueOf(asset.getBuildId()), report.get("buildId"));
        assertEquals(String.valueOf(asset.getTesterId()), report.get("testerId"));
        assertEquals(deviceData.toString(), report.get("deviceData"));
        assertEquals("crash before the session", report.get("message"));
        // Only the start is compared, because the frame lines that follow depend on where the
        // exception was built.
        assertTrue(report.get("stackTrace").startsWith("java.lang.IllegalStateException: crash before the session"));
    }
}
