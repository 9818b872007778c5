/*
 * A read-only envelope with getters only, where success depends on code alone.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

/**
 * Envelope of every reply of the sign-in service: {"code", "msg", "data"}; code 200 is success.
 */
public class BaseResult<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getErrorMsg() {
        // Example: code 500 with msg "fail" gives "500 fail", and a null msg prints as "null".
        return code + " " + msg;
    }

    public T getData() {
        return data;
    }

    public boolean isOk() {
        return code == 200;
    }
}
