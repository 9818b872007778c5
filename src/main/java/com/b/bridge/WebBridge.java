package com.b.bridge;

import com.game.engine.core.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public interface WebBridge {
    void recharge();

    String showAdVideo(String type, JsonCallback callback);

    void openWebView(String url, JsonCallback callback);

    void collect(String data, JsonCallback callback);

    void exit();

    void payMoney(int productId, JSONObject item, JsonCallback callback);

    /**
     * Only sendMessage declares JSONException, so its callers must handle that checked
     * exception.
     */
    void sendMessage(String message, JsonCallback callback) throws JSONException;

    void openMenu(JsonCallback callback);

    /**
     * Receives the text of an error the engine caught, such as a script exception's stack trace.
     */
    void reportError(String error);

    void login(JsonCallback callback);

    void share(String title, String imageUrl, JsonCallback callback);

    JSONObject getGameInfo();

    JSONObject getUserData();

}
