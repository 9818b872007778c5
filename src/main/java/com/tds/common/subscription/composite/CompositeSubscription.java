/*
 * Groups unsubscribable handles so they can be released together; once released it stays released,
 * and anything added later is released at once. The volatile flag is checked before and again
 * inside the lock, so calls after release return without locking.
 */
package com.tds.common.subscription.composite;

import com.tds.common.subscription.Unsubscribable;
import com.tds.common.subscription.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CompositeSubscription implements Unsubscribable {

    private volatile boolean unsubscribed;

    private Set<Unsubscribable> subscriptions;

    @Override
    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    public void addSubscription(Unsubscribable s) {
        // Handles that are already released, such as Subscriptions.empty(), are dropped rather
        // than stored.
        if (s.isUnsubscribed()) {
            return;
        }
        if (!unsubscribed)
            synchronized (this) {
                if (!unsubscribed) {
                    if (subscriptions == null) {
                        subscriptions = new HashSet<>(4);
                    }
                    // The HashSet holds a handle once even if it is added twice.
                    subscriptions.add(s);
                    return;
                }
            }
        s.unsubscribe();
    }

    public void removeSubscription(Unsubscribable s) {
        if (unsubscribed) {
            return;
        }
        boolean unsubscribe;
        synchronized (this) {
            if (unsubscribed || subscriptions == null) {
                return;
            }
            unsubscribe = subscriptions.remove(s);
        }
        // Only a handle that was actually held gets released, and this happens outside the lock.
        if (unsubscribe) {
            s.unsubscribe();
        }
    }

    @Override
    public void unsubscribe() {
        if (unsubscribed) {
            return;
        }
        Collection<Unsubscribable> unsubscribe;
        synchronized (this) {
            if (unsubscribed) {
                return;
            }
            unsubscribed = true;
            // The set is detached under the lock but released outside it, so no handle's
            // unsubscribe runs while this object's monitor is held.
            unsubscribe = subscriptions;
            subscriptions = null;
        }
        unsubscribeAll(unsubscribe);
    }

    private static void unsubscribeAll(Collection<Unsubscribable> subscriptions) {
        if (subscriptions == null) {
            return;
        }
        List<Throwable> es = null;
        // A throwing handle does not stop the loop; failures are gathered and passed to
        // Exceptions.throwIfAny after every handle has been tried.
        for (Unsubscribable s : subscriptions) {
            try {
                s.unsubscribe();
            } catch (Throwable e) {
                if (es == null) {
                    es = new ArrayList<>();
                }
                es.add(e);
            }
        }
        Exceptions.throwIfAny(es);
    }
}
