/*
 * Wraps subclass work in a final run() that catches any Throwable thrown by execute() and reports
 * it, so the error does not leave the thread.
 */
package com.flurry.sdk;

import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

public abstract class ReportingRunnable implements Runnable {
    private static final String TAG = ReportingRunnable.class.getSimpleName();
    PrintStream errorStream;
    PrintWriter errorWriter;

    /**
     * The trace goes to errorStream if set, else errorWriter, else standard error; the Logger call
     * runs in every case.
     */
    public final void run() {
        try {
            execute();
        } catch (Throwable th) {
            if (this.errorStream != null) {
                th.printStackTrace(this.errorStream);
            } else if (this.errorWriter != null) {
                th.printStackTrace(this.errorWriter);
            } else {
                th.printStackTrace();
            }
            Logger.log(Log.ERROR, TAG, "", th);
        }
    }

    public abstract void execute();
}
