/*
 * Builds a numbered, timestamped event and serializes it to JSON with the keys id, type and ts,
 * plus an optional data object. Ids come from a static counter shared by all instances. The
 * counter starts at 1 and is read under the class lock, so events built on different threads get
 * distinct ids in the order they were constructed.
 */
package com.lanviza;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	
	public static final int EVENT_TYPE_NOP = 0;
	public static final int EVENT_TYPE_LOG = 1;
	public static final int EVENT_TYPE_MEMORYINFO = 2;
	public static final int EVENT_TYPE_INPUT = 3;
	public static final int EVENT_TYPE_CRASH_REPORT = 5;
	public static final int EVENT_TYPE_GPS = 6;
	public static final int EVENT_TYPE_BATTERY = 7;
	public static final int EVENT_TYPE_PHONE_SIGNAL = 8;
	public static final int EVENT_TYPE_START_ACTIVITY = 9;
	public static final int EVENT_TYPE_FOREGROUND_PROCESS = 10;
	public static final int EVENT_TYPE_GL = 11;
	public static final int EVENT_TYPE_PHONE_CALL = 12;
	public static final int EVENT_TYPE_NETWORK_THROUGHPUT = 13;
	public static final int EVENT_TYPE_CPU_INFO = 14;
	public static final int EVENT_TYPE_NETWORK_AVAILABILITY = 15;
	public static final int EVENT_TYPE_META = 16;
	public static final int EVENT_TYPE_TELEPHONY_OPERATOR = 17;
	public static final int EVENT_TYPE_FOREGROUND_ACTIVITY = 18;
	public static final int EVENT_TYPE_WIFI = 19;
    public static final int EVENT_TYPE_RESPONSIVENESS = 20;
    public static final int EVENT_TYPE_DISK_INFO = 21;

	/**
	 * Meta codes are numbered separately from event types and share values with them, so a meta
	 * code's meaning depends on the context it is used in.
	 */
	public static final int META_TYPE_OFFLINE_MODE = 0x01;
	public static final int META_TYPE_SESSION_CAPPED = 0x02;
	public static final int META_TYPE_LOG_FILE_MISSING = 0x03;
    public static final int META_TYPE_APP_IN_BACKGROUND = 0x04;
    public static final int META_TYPE_APP_IN_FOREGROUND = 0x05;
    public static final int META_TYPE_APP_NOT_RESPONDING = 0x07;

	private JSONObject data;
	private int id;
	private int type;
	private long timestamp;
	
	private static int sequence = 1;
	
	private static synchronized int getNextId() {
		return sequence++;
	}
	
	public Event(int type) {
		this.id = getNextId();
		// The timestamp is taken at construction in epoch milliseconds; setEventTime can replace
		// it afterwards.
		this.timestamp = System.currentTimeMillis();
		this.type = type;
		this.data = null;
	}
	
	public Event(int type, Map dataMap) {
		this(type);
		this.data = new JSONObject(dataMap);
	}
	
	public Event(int type, JSONObject json) {
		this(type);
		this.data = json;
	}
	
	public void setEventTime(long time) {
		this.timestamp = time;
	}
	
	public JSONObject toJSONObject() throws JSONException {	
		JSONObject j = new JSONObject();
		j.put("id", id);
		j.put("type", type);
		j.put("ts", timestamp);
		// Events built with only a type leave out the data key rather than writing null. For
		// example, type 1 with id 3 serializes as {"id":3,"type":1,"ts":...}.
		if (data != null) {
			j.put("data", data);
		}
		return j;
	}
	
}
