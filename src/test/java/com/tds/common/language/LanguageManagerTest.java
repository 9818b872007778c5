/*
 * Checks that LanguageManager.languageSubject gives a new subscriber the language set before it
 * subscribed and pushes every later setLanguage. It must stop after unsubscribe. Language 2 reads
 * back from getLanguage as "en_US".
 */
package com.tds.common.language;

import static org.junit.Assert.assertEquals;

import com.tds.common.subscription.Unsubscribable;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    @Test
    public void subscriberSeesTheLanguageSetBeforeAndAfterItSubscribed() {
        LanguageManager.setLanguage(4);
        List<Integer> seen = new ArrayList<>();
        Unsubscribable subscription = LanguageManager.languageSubject.subscribe(event -> seen.add(event.preferredLanguage));
        // The last value is read, so the check holds however many events subscribing delivers.
        assertEquals(4, (int) seen.get(seen.size() - 1));
        LanguageManager.setLanguage(2);
        assertEquals(2, (int) seen.get(seen.size() - 1));
        assertEquals("en_US", LanguageManager.getLanguage());
        subscription.unsubscribe();
        LanguageManager.setLanguage(5);
        // Still 2, because setLanguage(5) after unsubscribe reached no one.
        assertEquals(2, (int) seen.get(seen.size() - 1));
    }
}
