/*
 * Checks DailyReadLimit against its record in SpCache. Two reads on one day make isFirstReadToday
 * false, and a record dated another day is replaced by today's with a fresh count.
 */
package ad.sys.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velnelia.cgad.ad.data.CgAdReadRecord;
import com.velnelia.cgad.util.CgInitContentProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyReadLimitTest {

    @Before
    public void startSdk() {
        // Cleared before the provider is set up again, so SpCache does not carry preferences over
        // from an earlier test.
        SpCache.prefs = null;
        // Robolectric runs the provider's onCreate here, which is where SDK code gets
        // CgInitContentProvider.appContext.
        Robolectric.setupContentProvider(CgInitContentProvider.class);
    }

    @Test
    public void readsAreCountedForTheDay() {
        assertTrue(DailyReadLimit.isFirstReadToday());
        DailyReadLimit.recordRead();
        // Still true after one read; the check turns false only once the day's count reaches 2.
        assertTrue(DailyReadLimit.isFirstReadToday());
        DailyReadLimit.recordRead();
        assertFalse(DailyReadLimit.isFirstReadToday());
        assertEquals(2, SpCache.get("KEY_OF_READ_RECORD", CgAdReadRecord.class).getCount());
    }

    @Test
    public void aRecordOfAnEarlierDayCountsTodayAfresh() {
        CgAdReadRecord old = new CgAdReadRecord();
        // A fixed past date; its count of 5 would make the check false if it were taken as
        // today's.
        old.setDate("2020-01-01");
        old.setCount(5);
        SpCache.put("KEY_OF_READ_RECORD", old);
        assertTrue(DailyReadLimit.isFirstReadToday());
        DailyReadLimit.recordRead();
        CgAdReadRecord today = SpCache.get("KEY_OF_READ_RECORD", CgAdReadRecord.class);
        // Recording starts today's record at 1 instead of adding to the old 5.
        assertEquals(1, today.getCount());
        assertNotEquals("2020-01-01", today.getDate());
    }
}
