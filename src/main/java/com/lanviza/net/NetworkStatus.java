/*
 * Holds wifi status in static state. init() must store the platform managers before hasWifi() is
 * called. hasWifi() queries them at most once per second and caches the SSID of the connected
 * network in between; a null cached SSID means no wifi.
 */
package com.lanviza.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanviza.Config;

/**
 * Simply has network status...
 */
public class NetworkStatus {
	private static ConnectivityManager connectivityManager = null;
    private static WifiManager wifiManager = null;

	/**
     * Init
     */
    public static void init(ConnectivityManager cm, WifiManager wm) {
    	connectivityManager = cm;
        wifiManager = wm;
    }

    private static String lastKnownWifiSSID = null;
    private static long lastWifiCheck = 0;
    private static final long WIFI_CHECK_INTERVAL = 1000; // 1sec

	/**
     * Check if there is a wifi connection.
     */
    public static boolean hasWifi() {
        try {
            long now = System.currentTimeMillis();
            // Inside the interval the cached state is returned: with checks at 0 ms and 400 ms,
            // the second call skips the query.
            if (now - lastWifiCheck >= WIFI_CHECK_INTERVAL) {
                lastWifiCheck = now;
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Clearing the cache makes calls within the next second also return false.
                if (info == null || !info.isConnected()) {
                	if (lastKnownWifiSSID != null) {
                		Log.v(Config.TAG, "Lost wifi connection");
                	}
                	lastKnownWifiSSID = null;
                    return false;
                }
                WifiInfo wi = wifiManager.getConnectionInfo();
                // The SSID is taken only on the change from disconnected to connected; while wifi
                // stays connected, the first SSID is kept.
                if (lastKnownWifiSSID == null) {
                    lastKnownWifiSSID = wi.getSSID();
                    Log.v(Config.TAG, "Connected to wifi, ssid " + lastKnownWifiSSID);
                }
            }
        } catch (Throwable ignored) {
            // Any exception, such as managers that were never set, gives false without changing
            // the cache.
            return false;
        }
        return lastKnownWifiSSID != null;
    }

	public static WifiManager getWifiManager() {
		return wifiManager;
	}
}
