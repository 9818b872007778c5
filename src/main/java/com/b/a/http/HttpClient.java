/*
 * Lazily created singleton that owns one OkHttpClient and builds the requests and bodies the task
 * classes send. newRequest copies the caller's headers and always adds a User-Agent, taken from
 * the WebView default or the http.agent system property and escaped to printable ASCII.
 * buildRequestBody turns a String or a HashMap into a form or JSON body, using buildQuery for
 * maps.
 */
package com.b.a.http;

import android.os.Build;
import android.webkit.WebSettings;

import com.game.engine.core.Engine;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class HttpClient {
    private static HttpClient instance;

    private OkHttpClient client;
    private final MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    private String scheme = "http:";

    private HttpClient(){
    }

    /**
     * The client is built on first use and reused afterwards, so the options in newClientBuilder
     * apply only to that first build.
     */
    public OkHttpClient getClient(){
        if(client==null){
            client = newClientBuilder().build();
        }
        return client;
    }

    public static HttpClient getInstance(){
        if(instance==null){
            instance = new HttpClient();
        }
        return instance;
    }

    public RequestBody buildRequestBody(Object param, int type){
        RequestBody result = null;
        MediaType mt = formMediaType;
        // type 1 selects JSON; any other value keeps the form media type.
        if(type==1){
            mt = jsonMediaType;
        }
        if(param instanceof String) {
            result = RequestBody.create(mt, (String) param);
        }
        else if(param instanceof HashMap){
            result = RequestBody.create(mt, buildQuery((HashMap<String, String>) param));
        }
        return result;
    }

    public String buildQuery(HashMap<String, String> param){
        if(param==null){
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Iterator<String> it = param.keySet().iterator();
        while(it.hasNext()){
            try {
                String key = it.next();
                // Each value is URL-encoded as UTF-8 and pairs are joined with &, so {a=1 2} gives
                // a=1+2. A null value throws, and that pair is skipped.
                String value = URLEncoder.encode(param.get(key), "utf-8");
                if(sb.length()>0){
                    sb.append("&");
                }
                sb.append(key +"="+value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public String getScheme(){
        return this.scheme;
    }

    private OkHttpClient.Builder newClientBuilder(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // When Engine.touchEnabled is set, retries on connection failure are turned off and the
        // pass-through interceptor is added.
        if(Engine.touchEnabled) {
            builder.retryOnConnectionFailure(false);
            builder.addInterceptor(new PassThroughInterceptor());
        }
        return builder;
    }

    public Request.Builder newRequest(String url, HashMap<String, String> header){
        Request.Builder builder = new Request.Builder().url(url);
        if(header!=null) {
            Iterator<String> it = header.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = header.get(key);
                builder.addHeader(key, value);
            }
        }
        // Added after the caller's headers with addHeader, so a User-Agent from the caller is sent
        // alongside this one rather than replaced.
        builder.addHeader("User-Agent", getUserAgent());
        return builder;
    }

    // escapes characters outside printable ASCII so the header value stays valid
    private String getUserAgent(){
        StringBuffer sb = new StringBuffer();
        try {
            String userAgent = "";
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    userAgent = WebSettings.getDefaultUserAgent(Engine.appContext);
                } catch (Exception e) {
                    // Falls back to the http.agent property if the WebView lookup throws.
                    userAgent = System.getProperty("http.agent");
                }
            }
            else{
                userAgent = System.getProperty("http.agent");
            }

            // A null agent throws here, and the catch below then returns an empty string.
            int length = userAgent.length();
            for (int i = 0; i < length; ++i) {
                char c = userAgent.charAt(i);
                if (c <= '\u001f' || c >= '\u007f') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
