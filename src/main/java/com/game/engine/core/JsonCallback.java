package com.game.engine.core;

import org.json.JSONObject;

/**
 * One-method callback that Engine passes to request, upload and timer objects.
 */
public interface JsonCallback {
	public void onComplete(JSONObject data);
}
