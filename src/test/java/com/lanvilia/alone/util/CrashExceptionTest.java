/*
 * Checks that the app installs the CrashException singleton as the default uncaught-exception
 * handler at start. Handing it an exception must start LogViewerActivity with the stack trace in
 * its text view. A second test shows the viewer keeps its existing text when the "log_summary"
 * extra is empty.
 */
package com.lanvilia.alone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanvilia.alone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashExceptionTest {

    @Test
    public void appStartInstallsHandlerAndACrashShowsItsLog() {
        Application app = RuntimeEnvironment.getApplication();
        // The test never sets the handler itself, so this only passes if the application's
        // start-up installed it.
        assertSame(CrashException.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        // The handler is called directly rather than by throwing, so the test thread survives. The
        // effect is seen only through the activity it starts.
        CrashException.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LogViewerActivity.class.getName(), started.getComponent().getClassName());
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class, started).setup().get();
        String shown = ((TextView) viewer.findViewById(R.id.text_log)).getText().toString();
        // Only the first line is fixed, because the trace lines after it depend on this test's
        // call stack. The message argument prints the whole text if the check fails.
        assertTrue(shown, shown.startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void viewerKeepsItsOwnTextWithoutALog() {
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class, new Intent().putExtra("log_summary", "")).setup().get();
        // An empty summary leaves the view's existing text in place instead of replacing it with
        // the empty string.
        assertEquals("No log.", ((TextView) viewer.findViewById(R.id.text_log)).getText().toString());
    }
}
