/*
 * An immutable triple of message, tag and LogConfig; the config is held by reference, so entries
 * built by Logger all point at one config.
 */
package com.tds.common.log.entities;

/**
 * One log line with the config of the topic it goes to.
 */
public class LogEntry {
    public final LogConfig config;
    public final String message;
    public final String logTag;

    public LogEntry(LogConfig config, String message, String logTag) {
        this.config = config;
        this.message = message;
        this.logTag = logTag;
    }
}
