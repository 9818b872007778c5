package com.tds.common.subscription.composite;

import com.tds.common.subscription.Unsubscribable;

public final class Subscriptions {

    private static final EmptySubscription EMPTY = new EmptySubscription();

    public static Unsubscribable empty() {
        return EMPTY;
    }

    /**
     * Shared no-op that always reports being unsubscribed, so the addSubscription methods
     * ignore it.
     */
    static final class EmptySubscription implements Unsubscribable {
        @Override
        public void unsubscribe() {
        }

        @Override
        public boolean isUnsubscribed() {
            return true;
        }
    }

}
