/*
 * Starts a StandInServer and points Logger at it through a system property, then watches what the
 * track route receives. Ten entries go out at once as one batch, and leftovers go out on a flush
 * five seconds later. While the route answers 500, entries pile up to a cap and are all sent once
 * it recovers. Requests are handled on server threads, so the lists are copy-on-write and waitFor
 * polls them.
 */
package com.tds.common.log;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Polls every 25 ms for up to 800 rounds, about 20 s, then asserts the exact size, so too many
     * posts fail as well as too few.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 800 && list.size() < size; i++) {
            Thread.sleep(25);
        }
        assertEquals(size, list.size());
    }

    @Test
    public void entriesArePostedInBatchesAndLeftoversOnTheDelayedFlush() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl then reports.
        StandInServer server = StandInServer.start(0);
        List<JsonObject> posts = new CopyOnWriteArrayList<>();
        // An empty answer: the stand-in takes some 40 ms to send a body, and the cap case below
        // posts 200 times.
        StandInServer.Route up = call -> {
            posts.add(call.json());
            return new StandInServer.Reply(200, "text/plain", new byte[0]);
        };
        server.route("logstores/sdk-logs/track", up);
        // Must be set before Logger.init so the logger's requests go to this server.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, server.baseUrl());
        try {
            Logger.init();
            for (int i = 0; i < 11; i++) {
                Logger.getInstance().log("tag", "entry " + i);
            }
            waitFor(posts, 1);
            JsonArray batch = posts.get(0).getAsJsonArray("__logs__");
            // Eleven entries were logged but ten are in the first batch; the eleventh waits for
            // the timed flush.
            assertEquals(10, batch.size());
            assertEquals("entry 0", batch.get(0).getAsJsonObject().get("message").getAsString());
            assertEquals("tag", batch.get(0).getAsJsonObject().get("logTag").getAsString());
            assertEquals("Android", posts.get(0).getAsJsonObject("__tags__").get("platform").getAsString());
            // Moves Robolectric's clock five seconds, which makes the delayed flush due and sends
            // the leftover entry.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            waitFor(posts, 2);
            JsonArray rest = posts.get(1).getAsJsonArray("__logs__");
            assertEquals(1, rest.size());
            assertEquals("entry 10", rest.get(0).getAsJsonObject().get("message").getAsString());

            // While the service fails the topic fills to its cap of 2000; the next flush after it is
            // back sends them all.
            List<Integer> failed = new CopyOnWriteArrayList<>();
            server.route("logstores/sdk-logs/track", call -> {
                failed.add(0);
                return new StandInServer.Reply(500, "text/plain", new byte[0]);
            });
            for (int i = 0; i < 2000; i++) {
                Logger.getInstance().log("tag", "entry " + i);
            }
            waitFor(failed, 1991);
            server.route("logstores/sdk-logs/track", up);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            // 202 is the two earlier posts plus 200 more, which matches 2000 held entries sent ten
            // per batch.
            waitFor(posts, 202);
        } finally {
            // In finally, so a failed assertion still clears the property and frees the port.
            System.clearProperty(StandInServer.BASE_URL_PROPERTY);
            server.stop();
        }
    }
}
