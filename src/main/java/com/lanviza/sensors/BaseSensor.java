package com.lanviza.sensors;

import com.lanviza.queue.EventQueue;

/**
 * A sensor reads one value at each collect() and queues an event of its type when that value
 * changed; the first reading always counts. Sensors swallow their own exceptions.
 */
public abstract class BaseSensor {

    private final EventQueue eventQueue;

    public BaseSensor(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public abstract void collect();

    public EventQueue getEventQueue() {
        return eventQueue;
    }
}
