/*
 * Checks that when the session-start request fails, a later uncaught exception is sent as an
 * anonymous crash under the API key. The report must carry the message, the stack trace, device
 * data with the API level and a bundle identifier. The test also checks that the default handler
 * installed beforehand still receives the exception.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.stubs.ServiceStandIn;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashBeforeSessionTest {

    @Test
    public void aCrashBeforeASessionIsReportedAnonymouslyUnderTheApiKey() throws Exception {
        // Set before LanviZa.begin so it is already the default handler when the SDK starts;
        // assertSame below shows it still gets the crash.
        SessionFixture.PlatformHandler platform = new SessionFixture.PlatformHandler();
        Thread.setDefaultUncaughtExceptionHandler(platform);
        ServiceStandIn service = SessionFixture.startService("cpu");
        // The next session-start request fails once, so no session token exists when the crash
        // happens.
        service.failNext(Strings.REST_METHOD_SESSION_START, 1);
        LanviZa.begin(Robolectric.buildActivity(Activity.class).setup().get(), SessionFixture.API_KEY);
        // Waiting for the failed request makes sure the crash comes after the start was tried and
        // failed.
        SessionFixture.waitFor("the failed start", () -> !service.requests(Strings.REST_METHOD_SESSION_START).isEmpty());

        IllegalStateException crash = new IllegalStateException("early boom");
        SessionFixture.crashOnAThread(crash);

        assertSame(crash, platform.crash);
        SessionFixture.waitFor("the anonymous report", () -> !service.requests(Strings.REST_METHOD_ADD_ANONYMOUS_CRASH).isEmpty());
        Map<String, String> report = service.requests(Strings.REST_METHOD_ADD_ANONYMOUS_CRASH).get(0).params;
        assertEquals(SessionFixture.API_KEY, report.get("token"));
        assertEquals("early boom", report.get("message"));
        assertTrue(report.get("stackTrace").startsWith("java.lang.IllegalStateException: early boom"));
        assertTrue(new JSONObject(report.get("deviceData")).has("apiLevel"));
        assertTrue(report.containsKey("bundleIdentifier"));
    }
}
