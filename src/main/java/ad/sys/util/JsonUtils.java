package ad.sys.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * One shared Gson with default settings serves every conversion in this package.
 */
public class JsonUtils {
    public static Gson gson = new GsonBuilder().create();

    /**
     * Json 串转对象
     * @param json json
     * @param classOfT classOfT
     * @param <T> <T>
     * @return bean
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            // Any parse failure returns null instead of throwing, so callers must handle null.
            return gson.fromJson(json, classOfT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Json 串转对象
     * @param json json
     * @param typeOfT typeOfT
     * @param <T> <T>
     * @return bean
     */
    public static <T> T fromJsonType(String json, Type typeOfT) {
        // Unlike fromJson, parse errors here reach the caller.
        return gson.fromJson(json, typeOfT);
    }

    /**
     * 对象转Json 串
     * @param object  object
     * @return json
     */
    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
