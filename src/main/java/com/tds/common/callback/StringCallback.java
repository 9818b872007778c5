/*
 * Callback that hands a single String value back to its caller.
 */
package com.tds.common.callback;

public interface StringCallback {

    void onValue(String content);
}
