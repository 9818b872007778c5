/*
 * Checks canPlay against server times set through serverTime, each case paired with its expected
 * answer. Each assertion's message is the time, so a failure names its case. The bounds show the
 * allowed hour runs from 20:00 inclusive to 21:00 exclusive: 20:00 and 20:59 pass, 19:59 and 21:00
 * fail.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import static org.junit.Assert.assertEquals;

import com.velnelia.opalyer.antiaddictionkit.KitTest;

import org.junit.Test;

public class DateUtilTest extends KitTest {

    @Test
    public void minorsMayPlayOnlyFromEightToNineOnFridaysWeekendsAndHolidays() {
        String[][] cases = {
                {"2025-03-07T19:59", "false"}, {"2025-03-07T21:00", "false"}, // Friday, around the hour
                {"2025-03-08T20:00", "true"}, {"2025-03-09T20:59", "true"}, // Saturday, Sunday
                {"2025-03-04T20:30", "false"}, // an ordinary Tuesday
                {"2025-10-02T20:30", "true"}, // Thursday of the National Day holiday
                {"2025-09-28T20:30", "false"}, {"2025-10-11T20:30", "false"}, // weekend days worked
        };
        for (String[] c : cases) {
            serverTime(c[0]);
            // serverTime fetches the new time and drains before canPlay is asked.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), DateUtil.INSTANCE.canPlay());
        }
    }
}
