/*
 * Checks that DefaultDateTypeAdapter writes its pattern and reads it back, falls back to ISO 8601
 * returning the requested Date subclass, and rejects other text with a JsonSyntaxException that
 * carries the input.
 */
package com.c.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import org.junit.Test;

public class DefaultDateTypeAdapterTest {

    @Test
    public void writesThePatternAndReadsItOrIsoFallback() throws IOException {
        DefaultDateTypeAdapter adapter = new DefaultDateTypeAdapter(Date.class, "dd.MM.yyyy");
        assertEquals("\"02.01.2020\"", adapter.toJson(adapter.fromJson("\"02.01.2020\"")));
        Date iso = new DefaultDateTypeAdapter(Timestamp.class, "dd.MM.yyyy").fromJson("\"2020-01-02T03:04:05Z\"");
        // 2020-01-02T03:04:05Z is 1577836800 s (2020-01-01) + 86400 + 11045 s, which gives
        // 1577934245000 ms.
        assertEquals(new Timestamp(1577934245000L), iso);
        try {
            adapter.fromJson("\"not a date\"");
            fail();
        } catch (JsonSyntaxException e) {
            assertEquals("not a date", e.getMessage());
        }
    }
}
