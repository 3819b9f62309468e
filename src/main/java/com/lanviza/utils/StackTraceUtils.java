package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtils {

    /**
     * The whole trace as printed by printStackTrace, causes included.
     */
    public static String flattenStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The brief summary of a flattened trace: its first line, such as
     * "java.lang.IllegalStateException: message".
     */
    public static String getStackTraceMessage(String stackTrace) {
        int end = stackTrace.indexOf('\n');
        return (end < 0 ? stackTrace : stackTrace.substring(0, end)).trim();
    }
}
