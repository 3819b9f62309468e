package com.lanviza;

import static com.lanviza.SessionFixture.eventsOfType;
import static com.lanviza.SessionFixture.waitFor;
import static com.lanviza.SessionFixture.waitForTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.location.Location;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.stubs.ServiceStandIn;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * One session with every sensor option on, begun once for this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionFixture.HostTrafficStats.class)
public class SessionTest {

    private static ServiceStandIn service;
    private static String token;

    @Before
    public void beginOnce() throws Exception {
        // Static fields outlive each test instance, so only the first test starts the service and
        // the session, and later tests reuse them.
        if (service != null) {
            return;
        }
        service = SessionFixture.startService("logcat,cpu,memory,network,phone-signal,gps,wifi,anr,battery");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The host's part: a foreground task, the battery's state, operators and a signal, traffic.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The foreground-process event must report this activity's class name, as the first test
        // checks.
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Level 81 on a scale of 100 is checked later as the battery event's level.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 81)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PRESENT, true));
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperatorName("Operator");
        telephony.setSimOperatorName("SIM");
        telephony.setSignalStrength(new SignalStrength());
        // These counters are read through the HostTrafficStats shadow named in @Config.
        SessionFixture.HostTrafficStats.rx = 4000;
        SessionFixture.HostTrafficStats.tx = 1000;

        LanviZa.begin(activity, SessionFixture.API_KEY);
        token = SessionFixture.waitForSession(service);
    }

    @Test
    public void beginStartsASessionWithKeepAliveAndTheAlwaysOnSensors() throws Exception {
        // The start request must carry the API key as its token parameter.
        assertEquals(SessionFixture.API_KEY, service.requests(Strings.REST_METHOD_SESSION_START).get(0).params.get(Strings.TOKEN));
        waitForTypes(service, token, 0, Event.EVENT_TYPE_NOP, Event.EVENT_TYPE_FOREGROUND_PROCESS,
                Event.EVENT_TYPE_TELEPHONY_OPERATOR, Event.EVENT_TYPE_DISK_INFO);
        JSONObject foreground = eventsOfType(service, token, Event.EVENT_TYPE_FOREGROUND_PROCESS, 0).get(0).getJSONObject("data");
        assertEquals(Activity.class.getName(), foreground.getString(Strings.CLASS_NAME));
    }

    @Test
    public void everyEnabledSensorReportsItsEventType() throws Exception {
        // The received-bytes counter moves from 4000 to 7000 between the sensor's readings.
        SessionFixture.HostTrafficStats.rx += 3000;
        // The main thread is held for over 5 s: the clock moves on while nothing idles the looper.
        for (int i = 0; i < 3; i++) {
            // Each 6 s step is more than the 5 s that the comment above names, and the real sleep
            // gives the SDK's threads time to run between steps.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            Thread.sleep(1500);
        }

        waitForTypes(service, token, 0, Event.EVENT_TYPE_CPU_INFO, Event.EVENT_TYPE_MEMORYINFO,
                Event.EVENT_TYPE_NETWORK_THROUGHPUT, Event.EVENT_TYPE_PHONE_SIGNAL, Event.EVENT_TYPE_PHONE_CALL,
                Event.EVENT_TYPE_WIFI, Event.EVENT_TYPE_META, Event.EVENT_TYPE_BATTERY);
        assertEquals(81, eventsOfType(service, token, Event.EVENT_TYPE_BATTERY, 0).get(0).getJSONObject("data").getInt("level"));
        JSONObject meta = eventsOfType(service, token, Event.EVENT_TYPE_META, 0).get(0);
        // The first meta event must be the not-responding kind, produced by holding the main
        // thread.
        assertEquals(Event.META_TYPE_APP_NOT_RESPONDING, meta.getJSONObject("data").getInt("type"));
    }

    @Test
    public void feedbackAfterTheStartCarriesTheSessionToken() throws Exception {
        LanviZa.sendUserFeedback("Looks good");
        waitFor("the feedback", () -> !service.requests(Strings.REST_METHOD_ADD_USER_FEEDBACK).isEmpty());
        ServiceStandIn.Request feedback = service.requests(Strings.REST_METHOD_ADD_USER_FEEDBACK).get(0);
        assertEquals(token, feedback.params.get("sessionToken"));
        assertEquals("Looks good", feedback.params.get("text"));
        // The timestamp is parsed as a float and only checked to be positive.
        assertTrue(Float.parseFloat(feedback.params.get("timestamp")) > 0);
    }

    @Test
    public void aLocationWithGpsOnGivesAGpsEvent() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        LanviZa.addLocation(location);

        waitForTypes(service, token, 0, Event.EVENT_TYPE_GPS);
        JSONObject data = eventsOfType(service, token, Event.EVENT_TYPE_GPS, 0).get(0).getJSONObject("data");
        // The coordinates are compared with a 1e-9 tolerance to allow for rounding through JSON.
        assertEquals(48.85, data.getDouble("latitude"), 1e-9);
        assertEquals(2.35, data.getDouble("longitude"), 1e-9);
    }

    @Test
    public void theCorrelationIdIsSentOnce() throws Exception {
        LanviZa.setCorrelationId("user-1");
        waitFor("set-user-data", () -> !service.requests(Strings.REST_METHOD_SET_USER_DATA).isEmpty());
        // A second id in the same session must not send another request; the one-second sleep
        // gives such a request time to arrive if it were sent.
        LanviZa.setCorrelationId("user-2");
        Thread.sleep(1000);

        List<ServiceStandIn.Request> sent = service.requests(Strings.REST_METHOD_SET_USER_DATA);
        assertEquals(1, sent.size());
        assertEquals(token, sent.get(0).params.get("sessionToken"));
        assertEquals("user-1", new JSONObject(sent.get(0).params.get("data")).getString("correlationId"));
    }

    @Test
    public void theSessionUrlIsTheOneTheStartAnswerGave() {
        // The URL must be the service base, then sessions/, then the token.
        assertEquals(service.url() + "sessions/" + token, LanviZa.getSessionUrl());
    }

    @Test
    public void pauseStopsTheSensorsAndResumeBringsThemBack() throws Exception {
        LanviZa.pause();
        long pausedAt = System.currentTimeMillis();
        Thread.sleep(3000);
        long resumedAt = System.currentTimeMillis();
        LanviZa.resume();

        waitForTypes(service, token, resumedAt, Event.EVENT_TYPE_MEMORYINFO);
        // Only events stamped from 100 ms after the pause are checked, and each must come from
        // after the resume.
        for (JSONObject event : eventsOfType(service, token, Event.EVENT_TYPE_MEMORYINFO, pausedAt + 100)) {
            long ts = event.getLong("ts");
            assertTrue("collected while paused at " + ts, ts >= resumedAt);
        }
    }

    @Test
    public void theVersionIsTheSdksToken() {
        // getVersion must return exactly the string SDK_VERSION.
        assertEquals("SDK_VERSION", LanviZa.getVersion());
    }
}
