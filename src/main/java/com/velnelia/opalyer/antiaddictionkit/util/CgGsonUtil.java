/*
 * Wraps one shared default Gson; the Class overload turns any parse failure into null, while the
 * Type overload and toJson let Gson's exceptions reach the caller.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class CgGsonUtil {
    private static Gson gson = new GsonBuilder().create();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
