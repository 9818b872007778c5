/*
 * unsubscribe cancels, and isUnsubscribed reports whether the cancellation has taken effect.
 */
package com.tds.common.subscription;

/**
 * A subscription that can be cancelled; cancelling twice does nothing more.
 */
public interface Unsubscribable {

    void unsubscribe();

    boolean isUnsubscribed();
}
