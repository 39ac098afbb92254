/*
 * Gates all logging on one static level: each method writes only when logLevel is at or above its
 * threshold (verbose 5, debug 4, info 3, warn 2, error 1), so the default 0 writes nothing.
 * Verbose goes to android.util.Log; the rest go through the JLogger for the tag.
 */
package com.dranodor.core.utils;

import com.dranodor.log.JLogger;

public class Log {

    private static int logLevel = 0;

    /**
     * For example, level 3 lets i, w and e through and drops d and v.
     */
    public static void setLogLevel(int newLevel) {
        logLevel = newLevel;
    }

    public static int getLogLevel() {
        return logLevel;
    }


    public static void v(String tag, String msg) {
        if (logLevel >= 5) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (logLevel >= 5) {
            android.util.Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (logLevel >= 4) {
            // The tag is also prefixed to the text, giving "tag : msg".
            JLogger.getLogger(tag).debug(tag + " : " + msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (logLevel >= 4) {
            JLogger.getLogger(tag).debug(tag + " : " + msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (logLevel >= 3) {
            JLogger.getLogger(tag).info(tag + " : " + msg);
        }
    }

    /**
     * Package-private, unlike the other overloads, so only this package can log info with a
     * throwable.
     */
    static void i(String tag, String msg, Throwable tr) {
        if (logLevel >= 3) {
            JLogger.getLogger(tag).info(tag + " : " + msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (logLevel >= 2) {
            JLogger.getLogger(tag).warn(tag + " : " + msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (logLevel >= 2) {
            JLogger.getLogger(tag).warn(tag + " : " + msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (logLevel >= 1) {
            JLogger.getLogger(tag).error(tag + " : " + msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logLevel >= 1) {
            JLogger.getLogger(tag).error(tag + " : " + msg, tr);
        }
    }
}
