/*
 * Callbacks that a log reader uses to pass on entries and to report failure.
 */
package com.lanviza.logs;

public interface LogListener {
    void onNewLog(String level, String tag, String message);

    void onLogFailure();
}
