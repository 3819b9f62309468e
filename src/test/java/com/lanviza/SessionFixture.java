package com.lanviza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.TrafficStats;
import android.os.Looper;
import android.util.Log;

import com.lanviza.stubs.LogcatStandIn;
import com.lanviza.stubs.ServiceStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the host's part for tests that begin a session: one SDK per JVM, as LanviZa is static.
 */
public class SessionFixture {

    public static final String API_KEY = "test-api-key";

    /** The host's per-uid traffic counters, which Robolectric reports as unsupported. */
    @Implements(TrafficStats.class)
    public static class HostTrafficStats {
        public static long rx, tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    /** Starts the service stand-in with these options, points the SDK at it and installs logcat. */
    public static ServiceStandIn startService(String options) throws IOException {
        ServiceStandIn service = new ServiceStandIn(API_KEY, options);
        System.setProperty("lanviza.serverEndpoint", service.url());
        LogcatStandIn.install();
        return service;
    }

    /** Lets time pass on the main looper, as on a device, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Waits for the session to start and gives its token. */
    public static String waitForSession(final ServiceStandIn service) throws Exception {
        waitFor("the session", new Callable<Boolean>() {
            public Boolean call() {
                return LanviZa.getSessionUrl() != null;
            }
        });
        return service.sessionTokens().get(0);
    }

    /** The app logs a batch's worth of lines, so that with log capture the queue sends a batch. */
    public static void logABatch() {
        for (int i = 0; i < 50; i++) {
            Log.i("app", "line " + i);
        }
    }

    public static List<JSONObject> eventsOfType(ServiceStandIn service, String token, int type, long since) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject event : service.events(token)) {
            if (event.getInt("type") == type && event.getLong("ts") >= since) {
                out.add(event);
            }
        }
        return out;
    }

    /**
     * Waits, the app logging a batch every two seconds, until an event of each type, stamped at
     * since or later, reached the session.
     */
    public static void waitForTypes(ServiceStandIn service, String token, long since, int... types) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        for (int type : types) {
            while (eventsOfType(service, token, type, since).isEmpty()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for an event of type " + type);
                }
                logABatch();
                for (int i = 0; i < 20; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                }
            }
        }
    }
}
