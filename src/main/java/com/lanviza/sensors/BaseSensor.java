package com.lanviza.sensors;

import com.lanviza.Event;
import com.lanviza.queue.EventQueue;

import java.util.Map;

/**
 * A sensor reads one value at each collect() and queues an event of its type when that value
 * changed; the first reading always counts. Sensors swallow their own exceptions.
 */
public abstract class BaseSensor {

    private final EventQueue eventQueue;
    private Map<String, ?> lastData = null;

    public BaseSensor(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public abstract void collect();

    public EventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * Queues an event of the type with the data, unless the data equals what was last queued here.
     */
    protected void addEventIfChanged(int type, Map<String, ?> data) {
        if (!data.equals(lastData)) {
            lastData = data;
            eventQueue.add(new Event(type, data));
        }
    }
}
