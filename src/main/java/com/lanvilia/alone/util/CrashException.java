/*
 * Installs itself as the default uncaught-exception handler. On a crash it renders the stack trace
 * as text, logs it, opens LogViewerActivity with it in a fresh task, and kills the process. init
 * must run first, because uncaughtException depends on the context init stores.
 */
package com.lanvilia.alone.util;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Process-wide handler for uncaught exceptions: it shows the crash's log in LogViewerActivity, then
 * ends the process.
 */
public final class CrashException implements Thread.UncaughtExceptionHandler {

    private static final CrashException instance = new CrashException();
    private Context context;

    private CrashException() {
    }

    public static CrashException getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so the handler does not
        // hold on to the caller's activity.
        this.context = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter log = new StringWriter();
        throwable.printStackTrace(new PrintWriter(log));
        Log.e("CrashException", log.toString());
        Intent intent = new Intent(context, LogViewerActivity.class);
        intent.putExtra("log_summary", log.toString());
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // drops the task's earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // Ends the process without passing the throwable on to any handler that was installed
        // before this one.
        Process.killProcess(Process.myPid());
    }
}
