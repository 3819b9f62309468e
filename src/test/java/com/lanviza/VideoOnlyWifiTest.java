/*
 * Runs a session whose options ask for logcat, video with video-only-wifi and a 0.5 screenshot
 * interval, on a Robolectric activity with no connected Wi-Fi. It checks that exactly one
 * network-availability event is sent, carrying "false", and that no screenshot request reaches the
 * service. The activity's text is changed three times to give the SDK chances to capture, and each
 * round waits through waitForTypes for a log event before the next change.
 */
package com.lanviza;

import static com.lanviza.SessionFixture.eventsOfType;
import static com.lanviza.SessionFixture.waitForTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanviza.stubs.ServiceStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoOnlyWifiTest {

    @Test
    public void withoutWifiNothingIsCapturedAndTheNetworkIsReportedUnavailableOnce() throws Exception {
        ServiceStandIn service = SessionFixture.startService("logcat,video,video-only-wifi,screenshot-interval=0.5");
        RecordedActivity activity = Robolectric.buildActivity(RecordedActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Precondition of the test: Robolectric's connectivity service must report Wi-Fi as absent
        // or not connected, or the no-Wi-Fi path would not be exercised.
        assertTrue(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null
                || !connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
        LanviZa.begin(activity, SessionFixture.API_KEY);
        String token = SessionFixture.waitForSession(service);

        waitForTypes(service, token, 0, Event.EVENT_TYPE_NETWORK_AVAILABILITY);
        for (int i = 0; i < 3; i++) {
            activity.text.setText("Screen " + i);
            waitForTypes(service, token, System.currentTimeMillis(), Event.EVENT_TYPE_LOG);
        }

        List<JSONObject> network = eventsOfType(service, token, Event.EVENT_TYPE_NETWORK_AVAILABILITY, 0);
        assertEquals(1, network.size());
        // The availability flag is read from the data object nested inside the event's own data.
        assertEquals("false", network.get(0).getJSONObject("data").getString("data"));
        assertTrue(service.requests(Strings.REST_METHOD_ADD_SCREENSHOT).isEmpty());
    }
}
