/*
 * Checks that script timeouts and intervals fire on frames once their delay has passed, that
 * intervals repeat and that clearing stops both. Real sleeps move past the 100 ms delays between
 * frame runs.
 */
package com.b.a.geometry;

import static org.junit.Assert.assertEquals;

import com.engine.render.ScriptEngineTest;

import org.junit.Test;

public class TickerTest extends ScriptEngineTest {

    @Test
    public void timeoutsAndIntervalsFireUntilCleared() throws Exception {
        renderer.runScript("var log = [];"
                + "SAL_setTimeout(function () { log.push('now'); }, 0);"
                + "SAL_setTimeout(function () { log.push('later'); }, 100);"
                + "var never = SAL_setTimeout(function () { log.push('never'); }, 100);"
                + "var each = SAL_setInterval(function () { log.push('each'); }, 0);"
                + "var tick = SAL_setInterval(function () { log.push('tick'); }, 100);"
                + "SAL_clearTimeout(never);");
        frames(2);
        // Over two frames the zero-delay timeout fires once and the zero-delay interval fires
        // twice. The 100 ms ones are not yet due, and the cleared timeout never fires.
        assertEquals("now,each,each", js("log.join()"));
        renderer.runScript("SAL_clearInterval(each); log = [];");
        // Sleeping past 100 ms makes the delayed timeout and interval due on the next frame.
        Thread.sleep(120);
        frames(1);
        assertEquals("later,tick", js("log.join()"));
        renderer.runScript("SAL_clearInterval(tick);");
        Thread.sleep(120);
        frames(2);
        // The log is unchanged: the timeout does not repeat and the cleared interval stops.
        assertEquals("later,tick", js("log.join()"));
    }
}
