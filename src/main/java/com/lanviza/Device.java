/*
 * Gathers device facts: an identifier, total memory, CPU core count, OS version, a root guess, and
 * screen size and density. Memory and core counts are read from the proc and sys filesystems once
 * and cached in fields that start at -1. Screen values come from the first Activity passed in and
 * are kept for all later calls.
 */
package com.lanviza;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {

	private int numCores = -1;
	private int memorySize = -1;
	private int deviceWidth = 0;
	private int deviceHeight = 0;
	private int deviceDensityDpi = 0;
	private DisplayMetrics displayMetrics = null;
	
	private final static String TEST_KEYS = "test-keys";
	private final static String SYSTEM_APP_SUPERUSER_APK = "/system/app/Superuser.apk";
	private final static String SYS_DEVICES_SYSTEM_CPU = "/sys/devices/system/cpu/";
	private final static String OS_VERSION = "os.version";
	private final static String PROC_MEMINFO = "/proc/meminfo";

	/**
	 * Writes each byte as two lowercase hex digits, so n bytes give a string of 2n characters.
	 */
	private static String byteArrayToHex(byte[] array) {
		Formatter formatter = new Formatter();
		for (byte b : array) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * Prefers ANDROID_ID when it has at least eight characters. Otherwise it falls back to the
	 * telephony device id, and returns an empty string if that lookup throws.
	 */
	public String getDeviceHash(Context context) {

		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// we make sure it's not super-easy
			if (androidId != null && androidId.length() >= 8) {
				return androidId;
			}
		} catch (Exception e) {
		}

		// failed getting android id, trying device id from telephony manager
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			return "";
		}

	}

	public int getMemorySize() {
		try {
			if (memorySize >= 0) {
				return memorySize;
			}
			// This is set before reading, so a missing MemTotal line or a failed read is still
			// cached as 0, and the file is read at most once.
			memorySize = 0; // will anyway be zero
			
			// Matches a line such as "MemTotal: 3915152 kB" and keeps the number, which is in
			// kilobytes.
			Pattern pat = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
			BufferedReader br = new BufferedReader(new FileReader(
					PROC_MEMINFO));
			String str = null;
			while ((str = br.readLine()) != null) {
				Matcher m = pat.matcher(str);
				if (m.matches()) {
					memorySize = Integer.valueOf(m.group(1));
					break;
				}
			}
			br.close();
			return memorySize;
		} catch (Exception e) {
			Log.e(Config.TAG, "failed to get memory size");
			return 0;
		}
	}

	public int getNumCores() {
		try {
			if (numCores >= 0) {
				return numCores;
			}
			// Find the number of cores:
			File dir = new File(SYS_DEVICES_SYSTEM_CPU);
			FilenameFilter cpuFilter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Pattern.matches needs the whole name to match a single digit, so cpu0 to
					// cpu9 are counted while cpu10 or cpufreq are not. The count therefore ranges
					// from 0 to 10.
					return Pattern.matches("cpu[0-9]", filename);
				}
			};
			File[] files = dir.listFiles(cpuFilter);

			// If the directory cannot be listed, listFiles returns null. The resulting exception
			// sends control to the catch branch, which caches 1.
			numCores = files.length;

			return numCores;
		} catch (Exception e) {
			numCores = 1; // always at least 1
			return 1;
		}
	}

	public String getOsVersion() {
		return System.getProperty(OS_VERSION); // this doesn't require android permission
	}

	/**
	 * Reports root when the build tags contain test-keys or the Superuser APK exists under
	 * /system; any throwable counts as not rooted.
	 */
	public boolean isRoot() {
		try {
			String buildTags = Build.TAGS;
			if (buildTags != null && buildTags.contains(TEST_KEYS)) {
				return true;
			}
			// checking for root apk in /system
			File f = new File(SYSTEM_APP_SUPERUSER_APK);
			if (f.exists()) {
				return true;
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	private void updateDisplayMetrics(Activity activity) {
		// Metrics are fetched only once; later calls with any Activity reuse the first values.
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(displayMetrics);
			deviceWidth = displayMetrics.widthPixels;
			deviceHeight = displayMetrics.heightPixels;
			deviceDensityDpi = displayMetrics.densityDpi;
		}
	}

	public int getScreenWidth(Activity activity) {
		updateDisplayMetrics(activity);
		return deviceWidth;
	}

	public int getScreenHeight(Activity activity) {
		updateDisplayMetrics(activity);
		return deviceHeight;
	}

	public int getScreenDensity(Activity activity) {
		updateDisplayMetrics(activity);
		return deviceDensityDpi;
	}

}
