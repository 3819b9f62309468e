/*
 * Reports used Java heap (total minus free) and allocated native heap bytes at each collect().
 * These are queued through addEventIfChanged, so a reading equal to the last one adds no event.
 */
package com.lanviza.sensors;

import android.os.Debug;

import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class MemoryUsageSensor extends BaseSensor {

    public MemoryUsageSensor(EventQueue queue) {
        super(queue);
    }

    @Override
    public void collect() {
        try {
            Runtime runtime = Runtime.getRuntime();
            Map<String, Long> data = new HashMap<String, Long>(2);
            data.put("heap", runtime.totalMemory() - runtime.freeMemory());
            data.put("nativeHeap", Debug.getNativeHeapAllocatedSize());

            addEventIfChanged(Event.EVENT_TYPE_MEMORYINFO, data);
        } catch (Exception e) {
        }
    }
}
