/*
 * Forwards locations pushed in through onLocationChanged as GPS events, one per Location object.
 * If several arrive between collects, only the newest is sent. Both methods are synchronized, so
 * collect() never reads a location while it is being replaced.
 */
package com.lanviza.sensors;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class GpsLocationSensor extends BaseSensor {

    private Location location = null;
    private Location lastSent = null;

    /**
     * Locations come in through onLocationChanged (LanviZa.addLocation), not from the manager.
     */
    public GpsLocationSensor(EventQueue queue, LocationManager locationManager) {
        super(queue);
    }

    /**
     * Keeps the newest location; collect() sends it once.
     */
    public synchronized void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public synchronized void collect() {
        try {
            // Compared by identity: the same object handed in again is not resent, while a new
            // object with equal coordinates is.
            if (location == null || location == lastSent) {
                return;
            }
            lastSent = location;
            Map<String, Object> data = new HashMap<String, Object>(4);
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            data.put("accuracy", location.getAccuracy());
            getEventQueue().add(new Event(Event.EVENT_TYPE_GPS, data));
        } catch (Exception e) {
        }
    }
}
