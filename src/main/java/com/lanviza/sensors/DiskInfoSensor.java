/*
 * Reports the free and total bytes of the data directory's partition at each collect().
 * addEventIfChanged queues an event only when either number differs from the last queued pair.
 */
package com.lanviza.sensors;

import android.os.Environment;

import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DiskInfoSensor extends BaseSensor {

    public DiskInfoSensor(EventQueue queue) {
        super(queue);
    }

    @Override
    public void collect() {
        try {
            File dataDirectory = Environment.getDataDirectory();
            Map<String, Long> data = new HashMap<String, Long>(2);
            data.put("free", dataDirectory.getFreeSpace());
            data.put("total", dataDirectory.getTotalSpace());

            addEventIfChanged(Event.EVENT_TYPE_DISK_INFO, data);
        } catch (Exception e) {
        }
    }
}
