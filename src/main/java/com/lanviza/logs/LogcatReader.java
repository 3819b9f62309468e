/*
 * Runs the logcat command from Strings.LOGCAT_CMDLINE and reads its output line by line. Each line
 * is matched against a "level/tag(pid): message" pattern, and lines from this pid, or from
 * processes with this app's uid, go to the listener. If the output ends before a single line
 * arrived, the listener is told of failure. Exceptions are only logged.
 */
package com.lanviza.logs;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.Strings;
import com.lanviza.utils.ProcessUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatReader extends LogReader {

    // format: log type / tag name ( pid ): log line
    private static final Pattern re = Pattern.compile(
            "^(\\w)\\/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$"
    );

    private static final String CMDLINE = Strings.LOGCAT_CMDLINE;

    public LogcatReader(LogListener listener) {
        super(listener);
    }

    public void run() {

        // read log from logcat
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(CMDLINE);
            String pid = String.valueOf(myPid);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str;
            while ((str = br.readLine()) != null) {
                if (!mute) {
                    Matcher m = re.matcher(str);
                    if (m.matches()) {

                        // The groups are level, tag, pid and message; e.g. "D/MyTag ( 1234): hi"
                        // gives "D", "MyTag " (trimmed below), "1234" and "hi".
                        String val = m.group(3);
                        // The own pid is compared as a string, so no parsing is needed; other pids
                        // are checked through their uid.
                        if (pid.equals(val) || ProcessUtils.getUidOfProcess(val) == myUid) {
                            String tag = m.group(2).trim();
                            String levelStr = m.group(1);
                            String msg = m.group(4);

                            listener.onNewLog(levelStr, tag, msg);
                        }
                    }
                }

                Thread.sleep(1);
                // Set after any line, even a muted or unmatched one, so failure is reported only
                // when logcat printed nothing.
                logsEnabled = true;
            }
            // Reached once logcat closes its output; waits for the process to exit before
            // checking.
            process.waitFor();

            if (!logsEnabled) {
                // log writer is dead, and still no logs read
                listener.onLogFailure();
            }

        } catch (InterruptedException ie) {
            Log.e(Config.TAG, "InterruptedException", ie);
        } catch (IOException ioe) {
            Log.e(Config.TAG, "IOException", ioe);
        } catch (OutOfMemoryError ofme) {
            Log.e(Config.TAG, "OutOfMemoryError", ofme);
        } catch (Throwable t) {
            Log.e(Config.TAG, "Throwable", t);
        } finally {
            // Ends logcat if it still runs and closes its pipes.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
