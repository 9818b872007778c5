/*
 * Builds model objects from org.json values by reflection, and turns JSON trees into plain Java
 * maps and lists. fromJsonObject calls the target class's constructor that takes a JSONObject.
 * fromJsonString parses the text and calls a generic class's constructor that takes that
 * JSONObject plus one Class per type argument, read from a TypeReference. Both public entry points
 * rethrow a JSONException unchanged and wrap any other failure in a JSONException that carries the
 * JSON text, with the original as its cause.
 */
package com.tds.common.net.json;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static <T> T fromJsonObject(JSONObject jsonObject, Class<T> cls)
        throws JSONException {
        try {
            return newInstanceFromJson(jsonObject, cls);
        } catch (Exception ex) {
            if (ex instanceof JSONException) {
                throw (JSONException) ex;
            }
            throw (JSONException) new JSONException(jsonObject.toString()).initCause(ex);
        }
    }

    public static <T> T fromJsonString(String json, TypeReference<T> typeRef) throws JSONException{
        try {
            return constructFromJson(json, typeRef);
        } catch (Exception ex) {
            if (ex instanceof JSONException) {
                throw (JSONException) ex;
            }
            throw (JSONException) new JSONException(json).initCause(ex);
        }
    }

    private static <T> T constructFromJson(String json, TypeReference<T> typeRef)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        // The TypeReference type must be a parameterized class; for example,
        // TypeReference<Page<User>> gives the raw class Page and the arguments [User].
        final Class<?> clz = (Class<?>) typeRef.type.getRawType();
        final Type[] typeArguments = typeRef.type.getActualTypeArguments();
        // The constructor looked up is (JSONObject, Class, ...), with one Class per type argument;
        // for Page<User> that is Page(JSONObject, Class).
        Class<?>[] parameters = new Class<?>[1 + typeArguments.length];
        parameters[0] = JSONObject.class;
        for (int i = 1; i < parameters.length; i++) {
            parameters[i] = Class.class;
        }
        Constructor<?> constructor = clz.getDeclaredConstructor(parameters);
        // setAccessible lets a private constructor serve as the JSON factory.
        constructor.setAccessible(true);

        Object[] params = new Object[parameters.length];
        params[0] = new JSONObject(json);
        for (int i = 1; i < params.length; i++) {
            // Each type argument is passed as a Class. A nested generic argument such as
            // List<User> is not a Class, so the reflective call fails and reaches the caller as a
            // JSONException.
            params[i] = typeArguments[i - 1];
        }
        return (T) constructor.newInstance(params);
    }

    private static <T> T newInstanceFromJson(JSONObject jsonObject, Class<T> cls)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Constructor<T> constructor = cls.getDeclaredConstructor(JSONObject.class);
        constructor.setAccessible(true);
        return constructor.newInstance(jsonObject);
    }

    public static Map<String, Object> toMap(JSONObject jsonObj) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // get returns JSONObject.NULL for a JSON null, and it is stored as is; strings,
            // numbers and booleans pass through the same way.
            Object value = jsonObj.get(key);
            if (value instanceof JSONArray) {
                // Nested containers are converted recursively, so the result holds only Map, List
                // and leaf values; a HashMap does not keep the key order.
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Elements follow the same rules as the values in toMap, and the array order is kept.
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}
