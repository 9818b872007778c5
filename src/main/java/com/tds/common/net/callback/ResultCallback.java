/*
 * Callback contract that receives a status code, a reason text and a data string.
 */
package com.tds.common.net.callback;

public interface ResultCallback {

    void onResult(int status, String reason, String data);
}
