/*
 * Reports the signal level and the call state from TelephonyManager as two event types, each only
 * when it differs from its own last value. The two reads sit in separate try blocks, so an
 * exception in one does not stop the other.
 */
package com.lanviza.sensors;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class PhoneStateSensor extends BaseSensor {

    private final TelephonyManager telephonyManager;
    /**
     * Null until the first successful reading, so the first value always counts.
     */
    private Integer lastLevel = null;
    private Integer lastCallState = null;

    public PhoneStateSensor(EventQueue queue, TelephonyManager telephonyManager) {
        super(queue);
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void collect() {
        try {
            // A null SignalStrength reports nothing and keeps the last level.
            SignalStrength signalStrength = telephonyManager.getSignalStrength();
            if (signalStrength != null) {
                int level = signalStrength.getLevel();
                // The null check comes first because comparing level with a null lastLevel would
                // throw while unboxing.
                if (lastLevel == null || level != lastLevel) {
                    lastLevel = level;
                    Map<String, Integer> data = new HashMap<String, Integer>(2);
                    data.put("level", level);
                    getEventQueue().add(new Event(Event.EVENT_TYPE_PHONE_SIGNAL, data));
                }
            }
        } catch (Exception e) {
        }

        try {
            int callState = telephonyManager.getCallState();
            if (lastCallState == null || callState != lastCallState) {
                lastCallState = callState;
                Map<String, Integer> data = new HashMap<String, Integer>(2);
                data.put("state", callState);
                getEventQueue().add(new Event(Event.EVENT_TYPE_PHONE_CALL, data));
            }
        } catch (Exception e) {
        }
    }
}
