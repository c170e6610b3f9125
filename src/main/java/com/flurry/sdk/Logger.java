package com.flurry.sdk;

import android.util.Log;

public final class Logger {
    /**
     * Logs msg and th's stack trace under tag at the given priority.
     */
    public static void log(int priority, String tag, String msg, Throwable th) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(th));
    }
}
