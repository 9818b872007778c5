/*
 * Request interceptor that adds an XUA header, taken from NetParams.getXua, before passing the
 * request on down the chain.
 */
package com.tds.common.net.interceptor;

import android.text.TextUtils;

import com.tds.common.net.HttpClientFactory;
import com.tds.common.net.NetParams;

import java.io.IOException;

public class XuaInterceptor implements HttpClientFactory.Interceptor {

    private final NetParams xuaProvider;

    public XuaInterceptor(NetParams xuaProvider){
        this.xuaProvider = xuaProvider;
    }

    @Override
    public HttpClientFactory.Response intercept(HttpClientFactory.Interceptor.Chain chain)
        throws IOException {
        final HttpClientFactory.Request origin = chain.request();

        String xua = "";
        // A null provider or an empty value sends the request without the header, never with an
        // empty one.
        if(xuaProvider != null){
            xua = xuaProvider.getXua();
        }
        if(!TextUtils.isEmpty(xua)){
            origin.headers().put("XUA", xua);
        }
        return chain.proceed(origin);
    }
}
