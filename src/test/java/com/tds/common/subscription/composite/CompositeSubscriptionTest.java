/*
 * Checks that CompositeSubscription.unsubscribe reaches every child even when some throw. It then
 * throws one RuntimeException carrying both children's errors as suppressed exceptions. A child
 * added after that is unsubscribed at once.
 */
package com.tds.common.subscription.composite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tds.common.subscription.Unsubscribable;

import org.junit.Test;

public class CompositeSubscriptionTest {

    /**
     * Records the call before throwing, so the test can show that a throwing child was still
     * reached.
     */
    static class Child implements Unsubscribable {
        final RuntimeException error;
        boolean unsubscribed;

        Child(RuntimeException error) {
            this.error = error;
        }

        @Override
        public void unsubscribe() {
            unsubscribed = true;
            if (error != null) throw error;
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }
    }

    @Test
    public void unsubscribeReachesEveryChildAndGathersTheirErrors() {
        CompositeSubscription composite = new CompositeSubscription();
        Child ok = new Child(null);
        Child bad1 = new Child(new IllegalStateException("1"));
        Child bad2 = new Child(new IllegalStateException("2"));
        composite.addSubscription(ok);
        composite.addSubscription(bad1);
        composite.addSubscription(bad2);
        try {
            composite.unsubscribe();
            fail();
        } catch (RuntimeException e) {
            // Two suppressed errors, one per failing child; the child that returned normally adds
            // none.
            assertEquals(2, e.getSuppressed().length);
        }
        assertTrue(ok.unsubscribed && bad1.unsubscribed && bad2.unsubscribed && composite.isUnsubscribed());
        Child late = new Child(null);
        // An already unsubscribed composite unsubscribes a newly added child immediately instead
        // of holding it.
        composite.addSubscription(late);
        assertTrue(late.unsubscribed);
    }
}
