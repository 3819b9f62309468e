/*
 * Reports the process's CPU use from /proc/self/stat at each collect(): user and system time used
 * since the previous reading, plus thread count and scheduler state. These are queued through
 * addEventIfChanged, so an identical reading adds no event.
 */
package com.lanviza.sensors;

import com.lanviza.Event;
import com.lanviza.Strings;
import com.lanviza.queue.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class CpuPerformanceSensor extends BaseSensor {

    private static final String PROC_SELF_STAT = "/proc/self/stat";

    /**
     * Cumulative tick totals from the last reading; because they start at 0, the first event
     * carries all time used since the process started.
     */
    private long lastUtime = 0;
    private long lastStime = 0;

    public CpuPerformanceSensor(EventQueue queue) {
        super(queue);
    }

    @Override
    public void collect() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(PROC_SELF_STAT));
            String stat = reader.readLine();
            reader.close();
            // The fields after the command name, which is in parentheses, start at the state
            // (field 3): utime is field 14, stime 15 and the thread count 20.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).trim().split("\\s+");
            // Field n sits at index n-3: utime (14) at 11, stime (15) at 12, threads (20) at 17.
            long utime = Long.parseLong(fields[11]);
            long stime = Long.parseLong(fields[12]);

            Map<String, Object> data = new HashMap<String, Object>(4);
            data.put(Strings.UTIME, utime - lastUtime);
            data.put(Strings.STIME, stime - lastStime);
            data.put(Strings.THREADS, Integer.parseInt(fields[17]));
            data.put(Strings.STATE, fields[0]);
            // The baselines move even when the map then equals the last one, so the next delta
            // counts only new ticks.
            lastUtime = utime;
            lastStime = stime;

            addEventIfChanged(Event.EVENT_TYPE_CPU_INFO, data);
        } catch (Exception e) {
        }
    }
}
