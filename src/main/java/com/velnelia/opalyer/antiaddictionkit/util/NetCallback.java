/*
 * Receives onStart for a request, then either onNext with the parsed result or onError.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface NetCallback<T> {

    void onStart();

    void onNext(T result);

    void onError(Exception exception);
}
