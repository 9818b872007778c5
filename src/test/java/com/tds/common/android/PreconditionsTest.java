/*
 * Checks that Preconditions.checkNotNull returns quietly for a non-null value and throws a
 * NullPointerException naming the argument for null.
 */
package com.tds.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreconditionsTest {

    @Test
    public void checkNotNullPassesValuesAndNamesTheNullArgument() {
        Preconditions.checkNotNull("value", "name");
        try {
            Preconditions.checkNotNull(null, "name");
            // Reached only if the null value was let through, which fails the test.
            fail();
        } catch (NullPointerException e) {
            assertEquals("Argument 'name' can not be null", e.getMessage());
        }
    }
}
