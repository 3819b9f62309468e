/*
 * Base thread for the log readers. It names the thread and records this process's pid and uid,
 * which subclasses use to filter entries. At construction it kills leftover logcat processes that
 * ProcessUtils flags as zombies for this uid. Subclasses implement run() and read the mute flag,
 * which mute() and unmute() set from other threads.
 */
package com.lanviza.logs;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.ProcessUtils;

import java.io.IOException;
import java.util.List;

public abstract class LogReader extends Thread {

    protected static final String LANVIZA_LOGCAT_READER = "lanviza-logcat-reader";

    protected LogListener listener;
    protected int myPid;
    protected int myUid;
    protected boolean logsEnabled = false;
    /**
     * Volatile so a change made from another thread is seen by the running loop.
     */
    protected volatile boolean mute = false;


    public LogReader(LogListener listener) {
        this.listener = listener;
        this.setName(LANVIZA_LOGCAT_READER);
        myPid = android.os.Process.myPid();
        myUid = android.os.Process.myUid();

        // Runs in the constructor on the caller's thread, so it finishes before start() can be
        // called.
        killLogcatZombiesByUidFast(myUid);
    }

    public void mute() {
        mute = true;
    }

    public void unmute() {
        mute = false;
    }

    private void killLogcatZombiesByUidFast(int uid) {
        List<String> processes = ProcessUtils.getAllRunningProcessIds();
        for (String process : processes) {
            if (ProcessUtils.isLogcatZombiePID(Integer.valueOf(process), uid)) {
                try {
                    // Sends kill -9 to each flagged pid; if exec fails, the error is logged and
                    // the loop goes on.
                    Runtime.getRuntime().exec("kill -9 " + process);
                } catch (IOException e) {
                    Log.e(Config.TAG, "E", e);
                }
            }
        }
    }

    /**
     * Expects a comma-separated pid list; null means there is nothing to kill.
     */
    private void killLogcatZombiesByUid(int uid) {
        String pids = ProcessUtils.getLogcatZombiePIDS(uid);
        if (pids != null) {
            String[] pid = pids.split(",");
            for (int i = 0; i < pid.length; i++) {
                try {
                    Runtime.getRuntime().exec("kill -9 " + pid[i]);
                } catch (IOException e) {
                    Log.e(Config.TAG, "E", e);
                }
            }
        }
    }
}
