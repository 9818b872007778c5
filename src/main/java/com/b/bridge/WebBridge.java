package com.b.bridge;

import com.game.engine.core.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public interface WebBridge {
    void reset();

    String fetchData(String url, JsonCallback callback);

    void sendRequest(String identifier, JsonCallback callback);

    void postRequest(String identifier, JsonCallback callback);

    void exit();

    void respond(int err, JSONObject json, JsonCallback callback);

    /**
     * Only dispatchEvent declares JSONException, so its callers must handle that checked
     * exception.
     */
    void dispatchEvent(String name, JsonCallback callback) throws JSONException;

    void registerCallback(JsonCallback receiver);

    /**
     * Removal here is by name, while registerCallback and unregisterCallback take the receiver.
     */
    void removeCallback(String name);

    void unregisterCallback(JsonCallback receiver);

    void invokeScript(String callback, String src, JsonCallback receiver);

    JSONObject getSettings();

    JSONObject getInfo();

}
