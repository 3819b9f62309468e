package com.lanviza.sensors;

import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class TelephonyOperatorSensor extends BaseSensor {

	private static final String SIM_OPERATOR_NAME = "simOperatorName";
	private static final String NETWORK_OPERATOR_NAME = "networkOperatorName";

	private TelephonyManager telephonyManager;
	private String currentSimOperatorName = null;
	private String currentNetworkOperatorName = null;

	public TelephonyOperatorSensor(EventQueue queue, TelephonyManager telephonyManager) {
		super(queue);
		this.telephonyManager = telephonyManager;
	}

	@Override
	public void collect() {
		try {
			String simOperatorName = telephonyManager.getSimOperatorName();
			String networkOperatorName = telephonyManager.getNetworkOperatorName();
			// If either name is null nothing is sent and the stored pair stays as it was, so the
			// next full reading is compared with the last pair actually sent.
			if (simOperatorName == null || networkOperatorName == null) {
				return;
			}
			// An event goes out only when at least one name differs from the last pair sent. Both
			// stored names start null, so the first full reading always sends one.
			if (simOperatorName.equals(currentSimOperatorName) && networkOperatorName.equals(currentNetworkOperatorName)) {
				return; // no change
			}
			Log.v(Config.TAG, "Operator: '" + networkOperatorName + "', SIM: '" + simOperatorName + "'");
			currentSimOperatorName = simOperatorName;
			currentNetworkOperatorName = networkOperatorName;
			Map<String, String> data = new HashMap<String, String>(2);
			data.put(SIM_OPERATOR_NAME, simOperatorName);
			data.put(NETWORK_OPERATOR_NAME, networkOperatorName);
			Event e = new Event(Event.EVENT_TYPE_TELEPHONY_OPERATOR, data);
			this.getEventQueue().add(e);
		} catch (Exception e) {
		}
	}
}
