package com.lanviza.crashhandler;

/**
 * Told by CrashHelper about the first uncaught exception, before the previous handler runs.
 */
public interface CrashDelegate {
    void didCrash(Thread thread, Throwable throwable);
}
