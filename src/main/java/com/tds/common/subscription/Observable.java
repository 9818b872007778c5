/*
 * subscribe does no work itself: it hands each source straight to the OnSubscribe given at
 * construction and returns that OnSubscribe's Unsubscribable, so replay or buffering lives there.
 */
package com.tds.common.subscription;

/**
 * Emits T to each subscribed Source; what a subscriber gets is decided by its OnSubscribe.
 */
public class Observable<T> {

    /** Connects one subscriber and returns what cancels it. */
    public interface OnSubscribe<T> {
        Unsubscribable call(Source<? super T> source);
    }

    private final OnSubscribe<T> onSubscribe;

    public Observable(OnSubscribe<T> onSubscribe) {
        this.onSubscribe = onSubscribe;
    }

    public Unsubscribable subscribe(Source<? super T> source) {
        return onSubscribe.call(source);
    }
}
