/*
 * Each time the timer fires, calls collect() on each registered sensor in the order they were
 * added, unless muted. The copy-on-write list lets sensors be added or cleared during a run, which
 * keeps iterating the list as it stood when it began.
 */
package com.lanviza.sensors;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Run each second on the recorder thread, while sensors are added from the main thread.
 */
public class SensorsCollectorTask extends TimerTask {

    private final List<BaseSensor> sensors = new CopyOnWriteArrayList<BaseSensor>();
    private volatile boolean muted = false;

    public void addSensor(BaseSensor sensor) {
        sensors.add(sensor);
    }

    public void removeAllSensors() {
        sensors.clear();
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }

    @Override
    public void run() {
        if (muted) {
            return;
        }

        for (BaseSensor sensor : sensors) {
            sensor.collect();
        }
    }
}
