/*
 * Reports which activity is on top of the running task. At each collect() it reads the top
 * activity and, when that differs from the one seen last, queues a foreground-process event with
 * the package, class and app label. It tracks the last component itself rather than using
 * addEventIfChanged, so the label lookup runs only on a change.
 */
package com.lanviza.sensors;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.lanviza.Event;
import com.lanviza.Strings;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class ForegroundProcessSensor extends BaseSensor {

    private final ActivityManager activityManager;
    private final PackageManager packageManager;
    private ComponentName lastTopActivity = null;

    public ForegroundProcessSensor(EventQueue queue, ActivityManager activityManager, PackageManager packageManager) {
        super(queue);
        this.activityManager = activityManager;
        this.packageManager = packageManager;
    }

    @Override
    public void collect() {
        try {
            // Read as LanviZaImpl.getTaskName reads it; an empty task list throws and is ignored.
            ComponentName topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
            // lastTopActivity starts null, and equals(null) is false, so the first reading always
            // counts.
            if (topActivity.equals(lastTopActivity)) {
                return;
            }
            // Set before the label lookup, so a package whose info fails to load is skipped on
            // later collects rather than retried each time.
            lastTopActivity = topActivity;

            String packageName = topActivity.getPackageName();
            Map<String, String> data = new HashMap<String, String>(4);
            data.put(Strings.PACKAGE_NAME, packageName);
            data.put(Strings.CLASS_NAME, topActivity.getClassName());
            data.put(Strings.TASK_NAME, packageManager.getPackageInfo(packageName, 0)
                    .applicationInfo.loadLabel(packageManager).toString());
            getEventQueue().add(new Event(Event.EVENT_TYPE_FOREGROUND_PROCESS, data));
        } catch (Exception e) {
        }
    }
}
