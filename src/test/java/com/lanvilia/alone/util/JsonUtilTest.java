/*
 * Checks that JsonUtil.INSTANCE.parseJsonToMap turns a JSON object into a HashMap, with nested
 * objects as nested maps. A top-level array or unparseable text gives null instead of an
 * exception.
 */
package com.lanvilia.alone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void nestedObjectsBecomeNestedMapsAndNonObjectsGiveNull() {
        HashMap<String, Object> map = JsonUtil.INSTANCE.parseJsonToMap("{\"type\":\"callLogin\",\"data\":{\"gindex\":7}}");
        assertEquals("callLogin", map.get("type"));
        // The int literal boxes to Integer, so the number must come back as an Integer; a Long or
        // Double would not be equal.
        assertEquals(7, ((Map<?, ?>) map.get("data")).get("gindex"));
        assertNull(JsonUtil.INSTANCE.parseJsonToMap("[1,2]"));
        assertNull(JsonUtil.INSTANCE.parseJsonToMap("not json"));
    }
}
