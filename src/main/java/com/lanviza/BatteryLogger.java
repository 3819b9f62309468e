/*
 * Turns a battery broadcast into a map of nine named values and hands the map to the listener.
 * Integer extras missing from the intent default to 0. setListener must be called before any
 * broadcast arrives, since onReceive calls the listener directly.
 */
package com.lanviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class BatteryLogger extends BroadcastReceiver {

	private Listener listener;

    private static final String STATUS = "status";
    private static final String PRESENT = "present";
    private static final String PLUGGED = "plugged";
    private static final String VOLTAGE = "voltage";
    private static final String LEVEL = "level";
    private static final String TEMPERATURE = "temperature";
    private static final String HEALTH = "health";
    private static final String TECHNOLOGY = "technology";
    private static final String SCALE = "scale";
	
	public interface Listener {
		public void onBatteryUpdated(Map batteryInfo);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

        // Each value is stored under the same key name it is read from in the intent extras, so
        // the map keys match the broadcast's extra names.
        Map<String,Object> data = new HashMap<String, Object>(16);

        data.put(HEALTH,intent.getIntExtra(HEALTH,0));
        data.put(LEVEL,intent.getIntExtra(LEVEL,0));
        data.put(PLUGGED, intent.getIntExtra(PLUGGED,0));
        data.put(PRESENT,intent.getExtras().getBoolean(PRESENT));
        data.put(SCALE,intent.getIntExtra(SCALE,0));
        data.put(STATUS, intent.getIntExtra(STATUS,0));
        data.put(TECHNOLOGY, intent.getExtras().getString(TECHNOLOGY));
        data.put(TEMPERATURE, intent.getIntExtra(TEMPERATURE,0));
        data.put(VOLTAGE, intent.getIntExtra(VOLTAGE,0));

		listener.onBatteryUpdated(data);
	}

}
