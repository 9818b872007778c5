/*
 * Checks that the landscape crash screen calls continuePlay once after three seconds, then
 * finishes.
 */
package com.velnelia.opalyer.antiaddictionkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WhiteCrashActivityTest extends KitTest {

    @Test
    public void crashScreenHandsBackToTheGameAfterThreeSeconds() {
        WhiteCrashActivity crash = Robolectric.buildActivity(LandWhiteCrashActivity.class).setup().get();
        // At 2 s nothing has fired yet; one more second reaches the 3-second mark.
        advance(2);
        assertTrue(events.isEmpty());
        advance(1);
        assertEquals(List.of("continue"), events);
        assertTrue(crash.isFinishing());
    }
}
