/*
 * Forwards each request unchanged to the next link of the OkHttp chain and returns its response.
 */
package com.b.a.http;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public class PassThroughInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
