package com.flurry.sdk;

import android.util.Log;

public final class el {
    /**
     * Logs msg and th's stack trace under tag at the given priority (6 is Log.ERROR).
     */
    public static void a(int priority, String tag, String msg, Throwable th) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(th));
    }
}
