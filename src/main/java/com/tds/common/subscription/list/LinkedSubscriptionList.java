/*
 * Same release-together rules as a composite subscription, but backed by a LinkedList that keeps
 * insertion order and allows duplicates. Handles are added under a lock while the list is not
 * released; unsubscribe detaches the list once and releases every entry in order, and anything
 * added afterwards is released on arrival.
 */
package com.tds.common.subscription.list;

import com.tds.common.subscription.Unsubscribable;
import com.tds.common.subscription.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class  LinkedSubscriptionList implements Unsubscribable {

    private List<Unsubscribable> subscriptions;

    private volatile boolean unsubscribed;

    public LinkedSubscriptionList() {

    }

    public LinkedSubscriptionList(Unsubscribable s) {
        // This constructor stores the handle without checking whether it is already released.
        subscriptions = new LinkedList<>();
        subscriptions.add(s);
    }

    @Override
    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    public void addSubscription(Unsubscribable s) {
        if (s.isUnsubscribed()) {
            return;
        }
        if (!unsubscribed)
        synchronized (this) {
            if (!unsubscribed) {
                List<Unsubscribable> subs = this.subscriptions;
                // The list is created on first add; the no-argument constructor leaves it null.
                if (subs == null) {
                    subs = new LinkedList<>();
                    this.subscriptions = subs;
                }
                subs.add(s);
                return;
            }
        }
        // Reached when the list was already released, so the late handle is released at once
        // instead of being stored.
        s.unsubscribe();
    }

    public void removeSubscription(Unsubscribable s) {
        if (unsubscribed) {
            return;
        }
        boolean unsubscribe = false;
        synchronized (this) {
            List<Unsubscribable> subs = this.subscriptions;
            if (unsubscribed || subs == null) {
                return;
            }
            // List.remove drops only the first matching entry, so a handle added twice is still
            // held once afterwards.
            unsubscribe = subs.remove(s);
        }
        if (unsubscribe) {
            s.unsubscribe();
        }
    }

    @Override
    public void unsubscribe() {
        if (unsubscribed) {
            return;
        }
        List<Unsubscribable> list;
        synchronized (this) {
            if (unsubscribed) {
                return;
            }
            unsubscribed = true;
            list = this.subscriptions;
            subscriptions = null;
        }
        unsubscribeAll(list);
    }

    private static void unsubscribeAll(Collection<Unsubscribable> subscriptions) {
        if (subscriptions == null) {
            return;
        }
        List<Throwable> es = null;
        // Entries are released in insertion order; failures are collected so each entry is still
        // tried before Exceptions.throwIfAny receives them.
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
