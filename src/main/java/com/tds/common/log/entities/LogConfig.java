/*
 * A plain mutable settings object; Logger fills one in its constructor, and every LogEntry it
 * creates shares that one instance.
 */
package com.tds.common.log.entities;

import java.util.Map;

/**
 * How the entries of one topic are batched and labelled when LogHandler posts them.
 */
public class LogConfig {
    public String topic;
    public int batchSize;
    public String source;
    public Map<String, String> tags;
    public int sdkVersionCode;
    public String sdkVersionName;
}
