/*
 * Checks JsonUtils. fromJsonObject builds a type through its constructor taking a JSONObject, even
 * a private one. fromJsonString with a TypeReference also hands the type argument's class to a
 * (JSONObject, Class) constructor. toMap turns a JSONObject tree into maps and lists. A type
 * without such a constructor makes it throw a JSONException carrying the input text, with the
 * reflection error as its cause.
 */
package com.tds.common.net.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    /**
     * The only constructor is private, so the first assertion shows it is reached by reflection.
     */
    static class Item {
        final String name;

        private Item(JSONObject json) {
            name = json.optString("name");
        }
    }

    /**
     * Keeps the object and class it was built with, so the test can see what fromJsonString passed
     * in.
     */
    static class Box<T> {
        final JSONObject json;
        final Class<T> type;

        Box(JSONObject json, Class<T> type) {
            this.json = json;
            this.type = type;
        }
    }

    @Test
    public void buildsObjectsAndConvertsTrees() throws JSONException {
        assertEquals("a", JsonUtils.fromJsonObject(new JSONObject("{\"name\":\"a\"}"), Item.class).name);
        Box<String> box = JsonUtils.fromJsonString("{\"k\":1}", new TypeReference<Box<String>>() {});
        assertEquals(String.class, box.type);
        assertEquals(1, box.json.getInt("k"));
        Map<String, Object> map = JsonUtils.toMap(new JSONObject("{\"a\":{\"b\":[1,{\"c\":null}]}}"));
        // Arrays become lists and JSON null stays JSONObject.NULL inside the map rather than
        // turning into Java null.
        assertEquals(Collections.singletonMap("b", Arrays.asList(1, Collections.singletonMap("c", JSONObject.NULL))),
            map.get("a"));
    }

    @Test
    public void reflectionFailureBecomesJsonExceptionCarryingTheInput() {
        try {
            JsonUtils.fromJsonObject(new JSONObject(), String.class);
            fail();
        } catch (JSONException e) {
            // The message is the input's JSON text, "{}" here. String has no JSONObject
            // constructor, hence the NoSuchMethodException cause.
            assertEquals("{}", e.getMessage());
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }
}
