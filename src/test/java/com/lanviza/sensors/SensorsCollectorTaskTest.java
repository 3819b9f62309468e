/*
 * Runs SensorsCollectorTask by hand, one run call per collection round, with sensors writing into
 * a RecordingQueue that keeps each event as JSON instead of sending it. The tests cover four
 * behaviours: the GPS sensor queues only its first reading and later changes; the throughput
 * sensor subtracts traffic reported as the SDK's own; the ANR sensor reports a main thread held
 * for 5 s once per stall and not after a crash; and mute stops collection until unmute. Traffic
 * counters come from the static fields of SessionFixture.HostTrafficStats, and time from
 * Robolectric's shadow clock.
 */
package com.lanviza.sensors;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.lanviza.AppStateProvider;
import com.lanviza.Event;
import com.lanviza.Session;
import com.lanviza.SessionFixture;
import com.lanviza.SessionAsset;
import com.lanviza.queue.EventQueue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionFixture.HostTrafficStats.class)
public class SensorsCollectorTaskTest {

    /**
     * Overrides add so that nothing reaches a session or disk; a failed JSON conversion is
     * rethrown unchecked and fails the test at once.
     */
    static class RecordingQueue extends EventQueue {
        final List<JSONObject> events = new ArrayList<JSONObject>();

        @Override
        public void add(Event e) {
            try {
                events.add(e.toJSONObject());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private final RecordingQueue queue = new RecordingQueue();
    private final SensorsCollectorTask task = new SensorsCollectorTask();

    private static Location location(double latitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(34.8);
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void firstReadingAndChangesAreQueuedButRepeatsAreNot() throws Exception {
        // The second argument is null; locations are fed directly through onLocationChanged.
        GpsLocationSensor gps = new GpsLocationSensor(queue, null);
        task.addSensor(gps);

        task.run();
        assertEquals("nothing before a location", 0, queue.events.size());

        gps.onLocationChanged(location(32.1));
        task.run();
        task.run();
        // Two runs after one reading give one event, because a repeat of the last reported
        // location is not queued.
        assertEquals(1, queue.events.size());

        gps.onLocationChanged(location(32.2));
        task.run();
        assertEquals(2, queue.events.size());
        JSONObject event = queue.events.get(1);
        assertEquals(Event.EVENT_TYPE_GPS, event.getInt("type"));
        assertEquals(32.2, event.getJSONObject("data").getDouble("latitude"), 1e-9);
    }

    @Test
    public void networkThroughputSubtractsTheSdksOwnTraffic() throws Exception {
        NetworkThroughputSensor network = new NetworkThroughputSensor(queue);
        task.addSensor(network);
        SessionFixture.HostTrafficStats.rx = 1000;
        SessionFixture.HostTrafficStats.tx = 2000;
        task.run();

        SessionFixture.HostTrafficStats.rx = 1500;
        SessionFixture.HostTrafficStats.tx = 5000;
        network.addOverheadRxTx(100, 2500);
        task.run();

        assertEquals(2, queue.events.size());
        JSONObject data = queue.events.get(1).getJSONObject("data");
        assertEquals(Event.EVENT_TYPE_NETWORK_THROUGHPUT, queue.events.get(1).getInt("type"));
        assertEquals(400, data.getLong("rx"));
        // Between runs rx rises by 1500 - 1000 = 500 and tx by 5000 - 2000 = 3000; removing the
        // reported overhead of 100 and 2500 leaves 400 and 500. The first run also queues an
        // event, so this is the second.
        assertEquals(500, data.getLong("tx"));
    }

    @Test
    public void aStalledMainThreadIsReportedOncePerStallAndNotAfterACrash() throws Exception {
        final boolean[] crashed = {false};
        task.addSensor(new AnrSensor(queue, new AppStateProvider() {
            public String filesDirPath() { return null; }
            public Session session() { return null; }
            public SessionAsset sessionAsset() { return null; }
            public JSONObject deviceData() { return null; }
            public boolean hasAppCrashed() { return crashed[0]; }
        }));

        task.run(); // posts a probe, which the paused main looper holds
        ShadowSystemClock.advanceBy(Duration.ofMillis(4900));
        task.run();
        assertEquals("not yet 5 s", 0, queue.events.size());

        // At exactly 5000 ms the stall is reported; the second run in the same stall adds nothing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        task.run();
        task.run();
        assertEquals(1, queue.events.size());
        assertEquals(Event.EVENT_TYPE_META, queue.events.get(0).getInt("type"));
        assertEquals(Event.META_TYPE_APP_NOT_RESPONDING, queue.events.get(0).getJSONObject("data").getInt("type"));

        // Once idle lets the held probe run, the next run posts a fresh probe. After another 5 s
        // the stall is still not reported, because hasAppCrashed now returns true.
        shadowOf(Looper.getMainLooper()).idle(); // the main thread recovers
        task.run();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        crashed[0] = true;
        task.run();
        assertEquals(1, queue.events.size());
    }

    @Test
    public void aMutedTaskCollectsNothingUntilUnmuted() {
        task.addSensor(new DiskInfoSensor(queue));
        task.mute();
        task.run();
        assertEquals(0, queue.events.size());

        task.unmute();
        task.run();
        // DiskInfoSensor queues one event on the first unmuted run, which shows that the muted run
        // skipped it rather than losing the sensor.
        assertEquals(1, queue.events.size());
    }
}
