package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.LanviZa;
import com.lanviza.Strings;
import com.lanviza.stubs.LogcatStandIn;
import com.lanviza.stubs.ServiceStandIn;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host's part for the example under Robolectric: starts the service stand-in, launches
 * ExampleActivity, lets its session record for a while and prints what the service received.
 * Run it with: mvn -B test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        ServiceStandIn service = new ServiceStandIn(ExampleActivity.API_KEY, "logcat,video,screenshot-interval=0.5,cpu,memory");
        System.setProperty("lanviza.serverEndpoint", service.url());
        LogcatStandIn.install();

        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Time passes on the main thread, as on a device, while the session records.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        System.out.println("Session URL: " + LanviZa.getSessionUrl());
        for (String token : service.sessionTokens()) {
            Map<Integer, Integer> types = new TreeMap<Integer, Integer>();
            for (JSONObject event : service.events(token)) {
                types.merge(event.getInt("type"), 1, Integer::sum);
            }
            System.out.println("Events of session " + token + " by type: " + types);
        }
        for (ServiceStandIn.Request shot : service.requests(Strings.REST_METHOD_ADD_SCREENSHOT)) {
            System.out.println("Screenshot #" + shot.params.get("seq") + " of " + shot.params.get(Strings.ACTIVITY_NAME)
                    + ": " + shot.body.length + " bytes");
        }
        for (ServiceStandIn.Request feedback : service.requests(Strings.REST_METHOD_ADD_USER_FEEDBACK)) {
            System.out.println("Feedback: '" + feedback.params.get("text") + "', token '" + feedback.params.get("sessionToken") + "'");
        }
        for (ServiceStandIn.Request data : service.requests(Strings.REST_METHOD_SET_USER_DATA)) {
            System.out.println("User data: " + data.params.get("data"));
        }
        System.out.println("Crash reports: " + service.requests(Strings.REST_METHOD_ADD_CRASHREPORT).size());
        service.stop();
    }
}
