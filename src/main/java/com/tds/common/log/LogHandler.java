/*
 * Buffers log entries per topic on a looper thread and uploads them as JSON batches. A what-1
 * message queues a LogEntry under its config's topic. Once that topic's list reaches the config's
 * batchSize, the first batchSize entries are posted at once. Leftovers go out in a what-2 flush
 * sent 5 seconds later, which drains every topic in batches. Within this class, pendingLogs is
 * changed only from handleMessage, so all buffering runs on this handler's looper.
 */
package com.tds.common.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tds.common.log.entities.LogConfig;
import com.tds.common.log.entities.LogEntry;
import com.tds.common.net.HttpClientFactory;
import com.tds.common.net.LogProducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogHandler extends Handler {

    /**
     * Maps each topic to its pending entries; a list is created on first use and stays in the map
     * after it is emptied.
     */
    Map<String, List<LogEntry>> pendingLogs = new HashMap<>();
    Map<String, String> tags = new HashMap<>();
    Map<String, String> headers = new HashMap<>();
    LogProducer client;

    public LogHandler(Looper looper) {
        super(looper);
        HttpClientFactory.HttpClient.HttpClientBuilder builder = HttpClientFactory.newBuilder();
        builder.setLoggingEnabled(false);
        HttpClientFactory.HttpClient httpClient = builder.build();
        LogProducer.LogProducerBuilder producerBuilder = new LogProducer.LogProducerBuilder();
        producerBuilder.setHttpClient(httpClient);
        // Every batch goes to this URL (its base set by alone.api.base.url) with the headers below.
        producerBuilder.setUrl(System.getProperty("alone.api.base.url", "http://log-collector.example/") + "logstores/sdk-logs/track");
        client = producerBuilder.build();
        headers.put("x-log-apiversion", "0.6.0");
        headers.put("x-log-bodyrawsize", "3145728");
        headers.put("Content-Type", "application/json");
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what 1 (enqueue) and what 2 (flush) are handled; any other message is ignored, as
        // is a what-1 message whose obj is not a LogEntry.
        switch (msg.what) {
            case 1:
            case 2:
                break;
            default:
                return;
        }
        if (msg.what == 1) {
            Object obj = msg.obj;
            if (!(obj instanceof LogEntry)) {
                return;
            }
            enqueueLog((LogEntry) obj);
        } else {
            flushAll();
        }
    }

    /**
     * Each call queues its own flush 5000 ms ahead; calls are not merged, and a flush over empty
     * lists posts nothing.
     */
    public void scheduleFlush() {
        Message msg = Message.obtain(this, 2);
        sendMessageDelayed(msg, 5000);
    }

    private boolean hasPendingLogs() {
        for (Map.Entry<String, List<LogEntry>> entry : pendingLogs.entrySet()) {
            if (entry.getValue().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caps each topic at 2000 buffered entries; once a list is at the cap, enqueueLog silently
     * drops new entries.
     */
    private boolean isBufferFull(List<LogEntry> messageList) {
        if (messageList == null) {
            return false;
        }
        if (messageList.size() >= 2000) {
            return true;
        }
        return false;
    }

    private void enqueueLog(LogEntry logMessage) {
        LogConfig logConfig = logMessage.config;
        List<LogEntry> logMessagesList;
        if (pendingLogs.containsKey(logConfig.topic)) {
            logMessagesList = pendingLogs.get(logConfig.topic);
        } else {
            logMessagesList = new ArrayList<>();
            pendingLogs.put(logConfig.topic, logMessagesList);
        }
        if (logMessagesList != null) {
            if (isBufferFull(logMessagesList)) {
                return;
            }
            logMessagesList.add(logMessage);
            // Example: with batchSize 50, the 50th entry posts entries 0–49 and empties the list,
            // and the 51st entry starts a new batch.
            if (logMessagesList.size() >= logConfig.batchSize) {
                try {
                    // subList is a view of the buffer that buildPayload reads before removeAll
                    // runs. Entries are removed only after post returns, so a failed post leaves
                    // them buffered for the flush scheduled in the catch.
                    List<LogEntry> dealLogMessageList = logMessagesList.subList(0, logConfig.batchSize);
                    client.post("", tags, headers, buildPayload(dealLogMessageList));
                    logMessagesList.removeAll(dealLogMessageList);
                } catch (Exception e) {
                    scheduleFlush();
                    e.printStackTrace();
                    return;
                }
            }
            // Checks every topic, so leftovers in any topic keep a flush scheduled.
            if (hasPendingLogs()) {
                scheduleFlush();
            }
        }
    }

    /**
     * Drains each topic in chunks of min(size, batchSize), taking batchSize from the config of the
     * first remaining entry. Example: 120 entries with batchSize 50 go out as 50, 50 and 20. Any
     * failure stops the whole flush, leaving the rest buffered, and schedules another flush in 5
     * seconds.
     */
    private void flushAll() {
        for (Map.Entry<String, List<LogEntry>> entry : pendingLogs.entrySet()) {
            if (entry.getValue() != null) {
                List<LogEntry> logMessagesList = entry.getValue();
                while (logMessagesList.size() > 0) {
                    LogConfig logConfig = logMessagesList.get(0).config;
                    int dealSize = Math.min(logMessagesList.size(), logConfig.batchSize);
                    try {
                        List<LogEntry> dealLogMessageList = logMessagesList.subList(0, dealSize);
                        client.post("", tags, headers, buildPayload(dealLogMessageList));
                        logMessagesList.removeAll(dealLogMessageList);
                    } catch (Exception e) {
                        scheduleFlush();
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Topic, source and tags come only from the first entry's config, so each batch is expected to
     * share one topic. Each entry contributes its message, an optional logTag, a fixed logType of
     * Debug and the SDK version from its own config. A JSONException propagates to the caller,
     * whose catch reschedules the flush.
     */
    private JSONObject buildPayload(List<LogEntry> logMessageList) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray logArray = new JSONArray();
        for (int i = 0; i < logMessageList.size(); i++) {
            LogEntry logMessage = logMessageList.get(i);
            LogConfig logConfig = logMessage.config;
            if (i == 0) {
                result.put("__topic__", logConfig.topic);
                if (!TextUtils.isEmpty(logConfig.source)) {
                    result.put("__source__", logConfig.source);
                }
                JSONObject tags = new JSONObject();
                for (Map.Entry<String, String> tagEntry : logConfig.tags.entrySet()) {
                    // Tags whose value is null or empty are left out of __tags__.
                    if (!TextUtils.isEmpty(tagEntry.getValue())) {
                        tags.put(tagEntry.getKey(), tagEntry.getValue());
                    }
                }
                result.put("__tags__", tags);
            }
            JSONObject log = new JSONObject();
            log.put("message", logMessage.message);
            if (!TextUtils.isEmpty(logMessage.logTag)) {
                log.put("logTag", logMessage.logTag);
            }
            log.put("logType", "Debug");
            log.put("SDK_VERSION_CODE", String.valueOf(logConfig.sdkVersionCode));
            log.put("SDK_VERSION_NAME", logConfig.sdkVersionName);
            logArray.put(log);
        }
        if (logArray.length() > 0) {
            result.put("__logs__", logArray);
        }
        return result;
    }
}
