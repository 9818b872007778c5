/*
 * Base type that is both an Observable emitting R and a Source<T>, passing its subscribe hook to
 * the superclass.
 */
package com.tds.common.observable;

import com.tds.common.subscription.Observable;
import com.tds.common.subscription.Source;

public abstract class AbstractObservable<T, R> extends Observable<R> implements Source<T> {

    public AbstractObservable(OnSubscribe<R> onSubscribe) {
        super(onSubscribe);
    }
}
