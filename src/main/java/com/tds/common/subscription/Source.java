/*
 * A single-callback subscriber interface; values arrive one at a time through onNext.
 */
package com.tds.common.subscription;

/**
 * Receives the values an Observable emits.
 */
public interface Source<T> {

    void onNext(T value);
}
