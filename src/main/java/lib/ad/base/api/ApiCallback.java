/*
 * Generic in T so that each request's answer arrives already typed, as set by the Type passed to
 * AdApiClient.request.
 */
package lib.ad.base.api;

/**
 * Answers of one AdApiClient request, each on the main thread: onStart first, then onSuccess with
 * the parsed answer or onError.
 */
public interface ApiCallback<T> {
    void onStart();

    void onSuccess(T t);

    void onError(Exception e);
}
