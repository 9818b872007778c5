/*
 * Builds an action description from a JSON object, reading only the fields that its numeric type
 * uses. Types 4 and 5 instead hold an array of child actions, each parsed recursively, so one
 * nested object yields a whole tree. Fields that a type does not read keep their zero or false
 * defaults.
 */
package com.game.engine.core;

import org.json.JSONArray;
import org.json.JSONObject;

public class Action {
	public int type = 0;
	public float targetX = 0;
	public float targetY = 0;
	public int angle = 0;
	public float opacity = 0;
	public int duration=0;
	public boolean loop = false;

	public Action[] actions = null;

	public Action(JSONObject dict) {
		type = dict.optInt("type");
		if(type==4||type == 5) {// 4、5 只带子动作
			Object list = dict.opt("actions");
			if (list instanceof JSONArray) {
				actions = new Action[((JSONArray) list).length()];
				for (int i = 0; i < actions.length; i++) {
					JSONObject child = ((JSONArray) list).optJSONObject(i);
					// A non-object entry leaves a null slot instead of being skipped, so child
					// indices match the JSON array.
					actions[i] = child == null ? null : new Action(child);
				}
			} else {
				actions = (Action[]) list;
			}
		}else if (type == 0||type == 1) {
			targetX =(float) dict.optDouble("targetX");
			targetY =(float) dict.optDouble("targetY");
			duration=dict.optInt("duration");
		} else if (type == 2) {
			targetX =(float) dict.optDouble("targetX");
			targetY =(float) dict.optDouble("targetY");
			angle=dict.optInt("angle");
			duration=dict.optInt("duration");
			loop=dict.optBoolean("loop");
		}else if(type==3){
			opacity = (float) dict.optDouble("opacity");
			duration=dict.optInt("duration");
		}
	}
}
