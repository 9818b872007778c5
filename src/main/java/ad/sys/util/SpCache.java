/*
 * Stores values in one private SharedPreferences file, opened lazily from
 * CgInitContentProvider.appContext. Objects are saved as JSON strings through JsonUtils and read
 * back by class.
 */
package ad.sys.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnelia.cgad.util.CgInitContentProvider;

import java.util.Map;

/**
 * <p>
 * sp缓存
 */

public class SpCache {
    public static volatile SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        // Double-checked locking on the volatile field opens the file only once, even when several
        // threads call in first.
        if (prefs == null) {
            synchronized (SpCache.class) {
                if (prefs == null) {
                    prefs = CgInitContentProvider.appContext.getSharedPreferences("CG_SDK_SP", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public static void remove(String key) {
        // Removing an absent key returns before any editor is created.
        if (!getPrefs().contains(key)) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * sp 存数据
     * @param key 键
     * @param value 值
     */
    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        // apply makes the value visible in memory at once, while the disk write may finish later.
        editor.apply();
    }


    public static <T> void put(String key, T value) {
        String json = JsonUtils.toJson(value);
        putString(key, json);
    }


    public static <T> T get(String key, Class<T> classOfT) {
        String json = getPrefs().getString(key, "");
        // An absent key reads as the empty default and returns null, as does JSON that JsonUtils
        // cannot parse.
        if (json != null && !json.isEmpty()) {
            return JsonUtils.fromJson(json, classOfT);
        }
        return null;
    }


    public static int count() {
        return getPrefs().getAll().size();
    }

    public static Map<String, ?> getAll() {
        try {
            return getPrefs().getAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
