package com.lanviza.sensors;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanviza.AppStateProvider;
import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the main thread: a probe posted to the main looper that has waited 5 s or more is
 * reported once as an app-not-responding meta event.
 */
public class AnrSensor extends BaseSensor {

    private static final long ANR_TIMEOUT = 5000;

    private final AppStateProvider provider;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * When the pending probe was posted, 0 while none is pending; cleared by the probe itself.
     */
    private volatile long probePostedAt = 0;
    private boolean reported = false;

    private final Runnable probe = new Runnable() {
        public void run() {
            probePostedAt = 0;
        }
    };

    public AnrSensor(EventQueue queue, AppStateProvider provider) {
        super(queue);
        this.provider = provider;
    }

    @Override
    public void collect() {
        try {
            if (provider.hasAppCrashed()) {
                return;
            }

            long now = SystemClock.uptimeMillis();
            if (probePostedAt == 0) {
                reported = false;
                probePostedAt = now;
                mainHandler.post(probe);
            } else if (!reported && now - probePostedAt >= ANR_TIMEOUT) {
                reported = true;
                Map<String, Integer> data = new HashMap<String, Integer>(1);
                data.put("type", Event.META_TYPE_APP_NOT_RESPONDING);
                getEventQueue().add(new Event(Event.EVENT_TYPE_META, data));
            }
        } catch (Exception e) {
        }
    }
}
