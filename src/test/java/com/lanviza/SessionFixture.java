package com.lanviza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.TrafficStats;
import android.os.Looper;
import android.util.Log;

import com.lanviza.net.RestClient;
import com.lanviza.stubs.LogcatStandIn;
import com.lanviza.stubs.ServiceStandIn;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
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

    /** The platform's default handler, which a JVM lacks: it records the crash it gets. */
    public static class PlatformHandler implements Thread.UncaughtExceptionHandler {
        public volatile Throwable crash;

        public void uncaughtException(Thread thread, Throwable throwable) {
            crash = throwable;
        }
    }

    /** An exception that no code of the app's catches, on a thread of its own. */
    public static void crashOnAThread(final RuntimeException exception) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw exception;
            }
        });
        thread.start();
        thread.join();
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

    /** An address on loopback where nothing listens. */
    public static String deadEndpoint() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort() + "/services/";
    }

    /** Starts a session at the service through RestClient, as the SDK does, and gives its token. */
    public static String startSessionAt(ServiceStandIn service) throws Exception {
        String[] answer = new String[1];
        RequestParams params = new RequestParams();
        params.put(Strings.TOKEN, API_KEY);
        new RestClient(service.url()).startSession(params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                answer[0] = content;
            }
        });
        waitFor("a session", () -> answer[0] != null);
        return new JSONObject(answer[0]).getString("sessionToken");
    }

    /** Waits for the session to start and gives its token. */
    public static String waitForSession(final ServiceStandIn service) throws Exception {
        waitFor("the session", () -> LanviZa.getSessionUrl() != null);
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

    /** Waits as waitFor does, the app logging a batch every two seconds, so that log capture sends batches. */
    public static void waitLogging(String what, Callable<Boolean> condition) throws Exception {
        long[] next = {0};
        waitFor(what, () -> {
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() >= next[0]) {
                logABatch();
                next[0] = System.currentTimeMillis() + 2000;
            }
            return false;
        });
    }

    /** Waits, logging, until an event of each type, stamped at since or later, reached the session. */
    public static void waitForTypes(ServiceStandIn service, String token, long since, int... types) throws Exception {
        for (int type : types) {
            waitLogging("an event of type " + type, () -> !eventsOfType(service, token, type, since).isEmpty());
        }
    }
}
