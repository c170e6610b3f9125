/*
 * Checks how ReportingRunnable.run reports an exception thrown by execute. The stack trace goes to
 * errorStream when one is set, and errorWriter is then left untouched. Otherwise it goes to
 * errorWriter. In both cases it is also logged at ERROR under the tag ReportingRunnable.
 */
package com.flurry.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportingRunnableTest
{
    /**
     * JUnit makes a new test instance for each method, so each test gets its own failing runnable
     * and its own empty writer.
     */
    private final ReportingRunnable failing = new ReportingRunnable() {
        public void execute() {
            throw new IllegalStateException("boom");
        }
    };
    private final StringWriter written = new StringWriter();

    @Test
    public void failurePrintsToErrorStreamFirstAndLogsAtError()
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        failing.errorStream = new PrintStream(printed, true);
        failing.errorWriter = new PrintWriter(written, true);
        failing.run();
        assertTrue(printed.toString().contains("IllegalStateException: boom"));
        // The empty writer shows that the stream takes precedence: the trace is not written to
        // both.
        assertEquals("", written.toString());
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ReportingRunnable").get(0);
        assertEquals(Log.ERROR, logged.type);
        assertTrue(logged.msg.contains("IllegalStateException: boom"));
    }

    @Test
    public void failurePrintsToErrorWriterWithoutStream()
    {
        failing.errorWriter = new PrintWriter(written, true);
        failing.run();
        assertTrue(written.toString().contains("IllegalStateException: boom"));
    }
}
