package com.lanviza.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessUtils {
	/**
	 * Caches one uid per pid, including -1 for failed lookups. Entries are never removed, so a
	 * reused pid gets the cached value.
	 */
	private static Map<Integer, Integer> pidToUid = new HashMap<Integer, Integer>(64);
	
	public static int getUidOfProcess(int pid) {
		
		try {
			
			if (pidToUid.containsKey(pid)) {
				return pidToUid.get(pid);
			}
	        
	        
	        String filename = "/proc/" + pid + "/status";
	        BufferedReader br = new BufferedReader(new FileReader(filename));
	        
	        String line = "";
	        
	        for (;;) {
	        	
	        	line = br.readLine();
	        	
	        	if (line == null) {
	        		break;
	        	}
	        	
	        	if (line.startsWith("Uid:")) {
	        		
	        		// Splitting "Uid:\t<real>\t<effective>..." on single whitespace characters
	        		// makes vals[1] the first number after the label.
	        		String[] vals = line.split("\\s");
	        		int uid = Integer.valueOf(vals[1]);
	        		pidToUid.put(pid, uid);
	        		br.close();
	        		return uid;
	        	}
	        }
	        
	        br.close();
		} catch (Exception e) {
		}
		
		// This is reached when the status file is missing or unreadable, or has no Uid line. The
		// -1 is cached, so that pid is not read again.
		pidToUid.put(pid, -1);
		return -1;
	}
	
	/**
	 * A non-numeric pid returns -1 and is not cached.
	 */
	public static int getUidOfProcess(String pid) {
		try {
			int p = Integer.valueOf(pid);
			return getUidOfProcess(p);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}
	
	/**
	 * True only when the uid equals myUid, the parent pid is 1 and the name is "logcat". The first
	 * line that fails any of these returns false.
	 */
	public static boolean isLogcatZombiePID(int pidToCheck, int myUid) {
		
		boolean isLogcat = false;
		boolean isZombie = false;
		boolean isMyUid = false;
		
		try {
			
	        String filename = "/proc/" + pidToCheck + "/status";
	        BufferedReader br = new BufferedReader(new FileReader(filename));
	        
	        String line = "";
	        
	        for (;;) {
	        	
	        	line = br.readLine();
	        	
	        	if (line == null) {
	        		break;
	        	}
	        	
	        	if (line.startsWith("Uid:")) {
	        		
	        		String[] vals = line.split("\\s");
	        		int uid = Integer.valueOf(vals[1]);
	        	
	        		if (uid != myUid) {
	        			br.close();
	        			return false;
	        		}
	        		
	        		isMyUid = true;
	        	}
	        	
	        	if (line.startsWith("PPid:")) {
	        		
	        		String[] vals = line.split("\\s");
	        		int ppid = Integer.valueOf(vals[1]);
	        	
	        		if (ppid != 1) {
	        			br.close();
	        			return false;
	        		}
	        		
	        		isZombie = true;
	        	}
	        	
	        	if (line.startsWith("Name:")) {
	        		
	        		String[] vals = line.split("\\s");
	        		String pName = vals[1];
	        		
	        		if (!pName.equals("logcat")) {
	        			br.close();
	        			return false;
	        		}
	        		
	        		isLogcat = true;
	        	}
	        	
	        	// This is checked after every line, so it returns as soon as all three fields have
	        	// matched, in any order.
	        	if (isLogcat && isMyUid && isZombie) {
	        		br.close();
	        		return true;
	        	}
	        }
	        
	        br.close();
		} catch (Throwable t) {
		}
		
		return false;
	}

	/**
	 * Each match is prefixed with a comma, for example ",123,456", or "" if there are none. Only
	 * uid and name are checked here, not the parent pid.
	 */
	public static String getLogcatZombiePIDS(int myUid) {
		String zombiePIDS = "";

		List<String> runningProcessIds = getAllRunningProcessIds();

		for(String runningProcessId : runningProcessIds) {
			if (getUidOfProcess(runningProcessId) == myUid && getProcessName(runningProcessId).equals("logcat")) {
				zombiePIDS += "," + runningProcessId;
			}
		}

		return zombiePIDS;
	}

	/**
	 * Returns "" when the status file cannot be read or has no Name line.
	 */
	private static String getProcessName(String pId) {
		try {
			String filename = "/proc/" + pId + "/status";
			BufferedReader br = new BufferedReader(new FileReader(filename));

			String line = "";

			for (;;) {

				line = br.readLine();

				if (line == null) {
					break;
				}

				if (line.startsWith("Name:")) {
					String[] vals = line.split("\\s");
					String pName = vals[1];
					br.close();
					return pName;
				}

			}

			br.close();
		} catch (Exception e) {
		}

		return "";
	}

	public static List<String> getAllRunningProcessIds() {
		File dir = new File("/proc/");
		String[] files = dir.list();

		List<String> pIds = new LinkedList<String>();

		for (int i = 0; i < files.length; i++) {
			// Only numeric entries under /proc are taken as process ids.
			if (isInteger(files[i])) {
				pIds.add(files[i]);
			}
		}

		return pIds;
	}

	private static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
}
