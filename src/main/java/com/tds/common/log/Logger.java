/*
 * One shared config labels every entry: topic "common", batches of 10, and platform and OS-version
 * tags. log() wraps the message and that config into a LogEntry. It then posts the entry as
 * message 1 to the log thread's handler, without waiting.
 */
package com.tds.common.log;

import com.tds.common.android.DeviceInfo;
import com.tds.common.log.entities.LogConfig;
import com.tds.common.log.entities.LogEntry;

import java.util.HashMap;

/**
 * Hands log entries to the LogHandler on its own LogThread, which batches and posts them. init()
 * starts the thread once; entries logged before that are dropped.
 */
public final class Logger {

    private static final Logger INSTANCE = new Logger();
    /**
     * Marked volatile so that log() on any thread sees the thread that init() published.
     */
    private static volatile LogThread thread;

    private final LogConfig config = new LogConfig();

    private Logger() {
        config.topic = "common";
        config.batchSize = 10;
        config.tags = new HashMap<>();
        config.tags.put("platform", DeviceInfo.getPlatformName());
        config.tags.put("os_version", DeviceInfo.getSdkVersion());
        config.sdkVersionCode = 30100;
        config.sdkVersionName = "3.1.0";
    }

    public static synchronized void init() {
        // The check runs under the class lock, so repeated or concurrent init() calls start only
        // one thread.
        if (thread == null) {
            thread = new LogThread("tds-common-log");
            thread.start();
        }
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(String tag, String message) {
        // Read once into a local, so the null check and the send use the same value.
        LogThread logThread = thread;
        if (logThread != null) {
            logThread.getHandler().obtainMessage(1, new LogEntry(config, message, tag)).sendToTarget();
        }
    }
}
