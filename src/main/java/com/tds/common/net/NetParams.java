/*
 * A one-method interface; implementations decide the XUA string that callers read through getXua.
 */
package com.tds.common.net;

/**
 * Supplies the XUA value that XuaInterceptor puts on each request.
 */
public interface NetParams {

    String getXua();
}
