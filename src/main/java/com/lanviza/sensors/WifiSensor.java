package com.lanviza.sensors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class WifiSensor extends BaseSensor {
    
    private static final String SSID = "ssid";
    private static final String RSSI = "rssi";
    
	private WifiManager wifiManager;
	private int lastRssi;
    private String lastSsid;

    public WifiSensor(EventQueue queue, WifiManager wifiManager) {
        super(queue);
        // Integer.MAX_VALUE marks "nothing sent yet". Because lastSsid is also null, the first
        // reading always queues an event.
        lastRssi = Integer.MAX_VALUE;
        lastSsid = null;
        this.wifiManager = wifiManager;
    }

    @Override
    public void collect() {
        try {

        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        	int rssi = wifiInfo.getRssi();
        	String ssid = wifiInfo.getSSID();
        	// A null SSID is handled as an empty string, so repeated null readings count as
        	// unchanged.
        	if (ssid == null) {
        		ssid = "";
        	}
        	
            if (rssi != lastRssi || !ssid.equals(lastSsid)) {
                
                // create event object
                Map<String, Object> data = new HashMap<String, Object>(2);
                data.put(RSSI, rssi);
                data.put(SSID, ssid);
                Event e = new Event(Event.EVENT_TYPE_WIFI, data);
                
                // and add to queue
                this.getEventQueue().add(e);
                
                // The last values are stored only after the event is queued. If add throws, the
                // next call sends the same reading again.
                this.lastRssi = rssi;
                this.lastSsid = ssid;
            }
        } catch (Exception e) {
        }
    }
}
