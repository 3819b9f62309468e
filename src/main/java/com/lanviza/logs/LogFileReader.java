/*
 * Reads raw binary entries from the /dev/log/main device on its own thread. It keeps only entries
 * whose pid is this process, or a process with this app's uid, and splits each one into level, tag
 * and message for the listener. A timer fires two seconds after run() starts and reports failure
 * if nothing was read by then. Any throwable in the loop closes the device and also reports
 * failure. While muted, the loop sleeps in one-second steps and does not read.
 */
package com.lanviza.logs;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.ProcessUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LogFileReader extends LogReader {

	public static final String DEV_LOG_MAIN = "/dev/log/main";
	/**
	 * Size of the buffer for a single read(); the loop treats each read as exactly one entry.
	 */
	private static final int MAX_LOG_ENTRY_SIZE = 4096;
	/**
	 * Fixed header length before the payload; the priority byte sits at this offset.
	 */
	private static final int HEADER_SIZE = 20;

	private FileInputStream reader;
    /**
     * Indexed by the priority byte: 2 gives "V", 3 "D", 4 "I", 5 "W", 6 "E", 7 "A"; 0 and 1 also
     * give "V".
     */
    private static final String[] LEVELS = {"V", "V", "V", "D", "I", "W", "E", "A"};
    /**
     * Volatile because the reader thread writes it and the watchdog timer thread reads it.
     */
    private volatile int logsRead = 0;

    public LogFileReader(LogListener listener) {
        super(listener);
    }

    private TimerTask deadLogfileTimeTask = new TimerTask() {
        public void run() {
            // if 2 seconds later, no log has been read
            // we can safely assume the logfile reader does not work on this device

            if (logsRead == 0) {
                Log.d(Config.TAG, "Logfile watchdog woke up, and no logs were read");
                listener.onLogFailure();
            }
        }
    };

    public void run() {

		try {
			byte[] buf = new byte[MAX_LOG_ENTRY_SIZE];
			reader = new FileInputStream(DEV_LOG_MAIN);
            Timer watchdog = new Timer("watchdog");
            watchdog.schedule(deadLogfileTimeTask, 2000);
			while (true) {
                if (mute) {
                    Thread.sleep(1000); // 1 second
                    continue;
                }
				int bytes = reader.read(buf);
				if (bytes < 0) {
					Log.e(Config.TAG, "Can't read from Android log file");
					reader.close();
					return;
				}
                // Counts every entry read, not only this app's, so the watchdog sees the device
                // working even when other processes wrote the entries.
                logsRead++;

				// pid
				int pid = (buf[4] & 0xFF) | (buf[5] & 0xFF) << 8 | (buf[6] & 0xFF) << 16 | (buf[7] & 0xFF) << 24 ;

				// log entry is written by our app
				if (pid == myPid || ProcessUtils.getUidOfProcess(pid) == myUid) {

					// payload length
					int len = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8;

					// log level
					int priority = buf[HEADER_SIZE];

					int tagStartPos = HEADER_SIZE + 1;
					// Tag ends at the first zero byte within the payload; the search bound is the
					// header plus the payload length from bytes 0 and 1.
					int tagStopPos = strpos(buf, tagStartPos, HEADER_SIZE + len);

					int msgStartPos = tagStopPos + 1;
					int msgStopPos = strpos(buf, msgStartPos, HEADER_SIZE + len);
					// With no terminator, the message runs up to the last byte read.
					if (msgStopPos == -1) {
						msgStopPos = bytes - 1;
					}
					// no idea why sometimes there is \n at the end...
					if (msgStopPos > 0 && buf[msgStopPos - 1] == '\n') {
						// Moves the end back so a trailing newline is left out of the message.
						msgStopPos--;
					}

					String tag = new String(buf, tagStartPos, tagStopPos - tagStartPos);
					String msg = new String(buf, msgStartPos, msgStopPos - msgStartPos);
					String lvl = "D";
					// Priorities above 7 fall back to "D".
					if (priority <= 7) {
						lvl = LEVELS[priority];
					}

					listener.onNewLog(lvl, tag, msg);
				}
			}

		} catch (Throwable t) {
			// Releases the device before reporting failure; an IOException on close is only
			// logged.
			try { if (reader != null) reader.close(); } catch(java.io.IOException e) { Log.e(Config.TAG, "IOException", e); }
           listener.onLogFailure();
			Log.e(Config.TAG, "Throwable", t);
		}
	}

	/**
	 * Returns the index of the first zero byte in [start, stop), or -1; e.g. with bytes 21..23 =
	 * 'a','b',0 and start 21, it returns 23.
	 */
	private int strpos(byte[] buf, int start, int stop) {
		for (int i = start; i < stop; i++) {
			if (buf[i] == 0) {
				return i;
			}
		}
		return -1;
	}
}
