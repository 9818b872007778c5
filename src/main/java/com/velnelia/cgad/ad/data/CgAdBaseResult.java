/*
 * A generic response envelope with public fields and getters; the caller fixes data's type, and
 * success alone marks the outcome.
 */
package com.velnelia.cgad.ad.data;

/**
 * The envelope of every ad service answer: whether it succeeded, a message, and the data.
 */
public class CgAdBaseResult<T> {
    public boolean success;
    public String message;
    public T data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
