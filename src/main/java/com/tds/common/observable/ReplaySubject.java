/*
 * State serves both as the subscribe logic handed to AbstractObservable and as the store. It keeps
 * the list of values and the list of live subscribers, both guarded by State's own lock.
 * Subscribing replays the stored values, then registers the subscriber. onNext appends the value,
 * then pushes it to a snapshot of subscribers.
 */
package com.tds.common.observable;

import com.tds.common.subscription.Source;
import com.tds.common.subscription.Unsubscribable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every value it is given and replays them all, in order, to each new subscriber before the
 * values that follow.
 */
public final class ReplaySubject<T> extends AbstractObservable<T, T> {

    private final State<T> state;

    private ReplaySubject(State<T> state) {
        super(state);
        this.state = state;
    }

    public static <T> ReplaySubject<T> create() {
        return new ReplaySubject<>(new State<T>());
    }

    @Override
    public void onNext(T value) {
        state.onNext(value);
    }

    static final class State<T> implements OnSubscribe<T> {
        /**
         * Grows without bound, because every value is kept for later subscribers.
         */
        private final List<T> values = new ArrayList<>();
        private final List<Source<? super T>> sources = new ArrayList<>();

        @Override
        public synchronized Unsubscribable call(final Source<? super T> source) {
            for (T value : values) {
                source.onNext(value);
            }
            sources.add(source);
            return new Unsubscribable() {
                @Override
                public void unsubscribe() {
                    // Locks the same State, so removal cannot interleave with call or onNext.
                    synchronized (State.this) {
                        sources.remove(source);
                    }
                }

                @Override
                public boolean isUnsubscribed() {
                    synchronized (State.this) {
                        // Uses equality, so a source subscribed twice still reads as subscribed
                        // after one unsubscribe, since remove drops only the first match.
                        return !sources.contains(source);
                    }
                }
            };
        }

        synchronized void onNext(T value) {
            values.add(value);
            // Iterates a copy, so a subscriber that unsubscribes inside onNext (the lock is
            // reentrant) does not cause a ConcurrentModificationException. The lock stays held
            // while values are delivered.
            for (Source<? super T> source : new ArrayList<>(sources)) {
                source.onNext(value);
            }
        }
    }
}
