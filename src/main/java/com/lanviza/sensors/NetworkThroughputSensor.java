/*
 * Reports the bytes this app's uid received and sent since the previous collect(), minus the bytes
 * registered through addOverheadRxTx. Both methods are synchronized, so overhead added during a
 * reading waits and counts against the next one.
 */
package com.lanviza.sensors;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class NetworkThroughputSensor extends BaseSensor {

    private final int uid = Process.myUid();
    /**
     * -1 marks that no baseline has been read yet.
     */
    private long lastRx = -1;
    private long lastTx = -1;
    private long overheadRx = 0;
    private long overheadTx = 0;

    public NetworkThroughputSensor(EventQueue queue) {
        super(queue);
    }

    /**
     * Bytes the SDK moved itself, such as screenshot uploads, taken off the next reading.
     */
    public synchronized void addOverheadRxTx(long rx, long tx) {
        overheadRx += rx;
        overheadTx += tx;
    }

    @Override
    public synchronized void collect() {
        try {
            long rx = TrafficStats.getUidRxBytes(uid);
            long tx = TrafficStats.getUidTxBytes(uid);
            if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
                return;
            }

            // The first reading only sets the baseline, so it reports nothing moved yet.
            Map<String, Long> data = new HashMap<String, Long>(2);
            // For example, a last reading of 1000, a current one of 5000 and overhead of 3500 give
            // 500; an overhead larger than the delta is clamped to 0.
            data.put("rx", lastRx < 0 ? 0 : Math.max(0, rx - lastRx - overheadRx));
            data.put("tx", lastTx < 0 ? 0 : Math.max(0, tx - lastTx - overheadTx));
            lastRx = rx;
            lastTx = tx;
            // Cleared even when the result was clamped, so excess overhead never carries into
            // later readings.
            overheadRx = 0;
            overheadTx = 0;

            addEventIfChanged(Event.EVENT_TYPE_NETWORK_THROUGHPUT, data);
        } catch (Exception e) {
        }
    }
}
