/*
 * newBuilder returns a builder whose only option is logging, and build wraps a configured
 * OkHttpClient in HttpClient. LogProducer reaches that client through HttpClient's package-private
 * field to make calls. The nested Interceptor, Chain, Request and Response are this library's own
 * types, separate from okhttp's. build never attaches them to the client.
 */
package com.tds.common.net;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Builds this library's HTTP clients on okhttp, and holds the interceptor types that request
 * decorators such as XuaInterceptor implement.
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    public static HttpClient.HttpClientBuilder newBuilder() {
        return new HttpClient.HttpClientBuilder();
    }

    public static final class HttpClient {
        /**
         * Package-private, so classes in this package such as LogProducer call okhttp on it
         * directly.
         */
        final OkHttpClient okHttpClient;

        HttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
        }

        public static final class HttpClientBuilder {
            private boolean loggingEnabled;

            public HttpClientBuilder setLoggingEnabled(boolean loggingEnabled) {
                this.loggingEnabled = loggingEnabled;
                return this;
            }

            /** With logging enabled, each call's method, URL and status go to the Android log. */
            public HttpClient build() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                if (loggingEnabled) {
                    // Logs only after proceed returns, so the status code is known; a call that
                    // throws is never logged.
                    builder.addInterceptor(chain -> {
                        okhttp3.Response response = chain.proceed(chain.request());
                        Log.d("HttpClient", chain.request().method() + " " + chain.request().url() + " " + response.code());
                        return response;
                    });
                }
                return new HttpClient(builder.build());
            }
        }
    }

    public interface Interceptor {
        Response intercept(Chain chain) throws IOException;

        interface Chain {
            Request request();

            Response proceed(Request request) throws IOException;
        }
    }

    /** A request as interceptors see it: its header map can be changed in place. */
    public static class Request {
        /**
         * Returned as is rather than copied, so interceptors add or change headers by putting into
         * this map.
         */
        private final Map<String, String> headers = new HashMap<>();

        public Map<String, String> headers() {
            return headers;
        }
    }

    public static class Response {
    }
}
