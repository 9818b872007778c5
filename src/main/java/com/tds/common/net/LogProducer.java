/*
 * Each post merges the given tags into the body's __tags__ object. It then builds a JSON POST to
 * url plus path with the given headers and runs it synchronously on the wrapped okhttp client.
 * Instances come from LogProducerBuilder.
 */
package com.tds.common.net;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts log payloads to one URL with the client it is built with.
 */
public class LogProducer {

    private static final MediaType JSON = MediaType.get("application/json");

    private final HttpClientFactory.HttpClient httpClient;
    private final String url;

    LogProducer(HttpClientFactory.HttpClient httpClient, String url) {
        this.httpClient = httpClient;
        this.url = url;
    }

    /**
     * POSTs body to the URL plus path, with the headers; tags join the body's __tags__. Throws when
     * the call fails or the server answers other than 2xx, so the caller keeps the entries.
     */
    public void post(String path, Map<String, String> tags, Map<String, String> headers, JSONObject body)
        throws IOException, JSONException {
        // Reuses an existing __tags__ object so its keys survive; a tag with the same key
        // overwrites the old value.
        JSONObject bodyTags = body.has("__tags__") ? body.getJSONObject("__tags__") : new JSONObject();
        // With an empty tags map nothing is put, so body gains no __tags__ key; JSONObject.put
        // returns the object itself, which is why its result can be stored.
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            body.put("__tags__", bodyTags.put(tag.getKey(), tag.getValue()));
        }
        // url and path are joined as plain strings, so the caller supplies any slash: a url ending
        // in "/" with path "logs" works, and without the slash the two run together.
        Request.Builder request = new Request.Builder().url(url + path).post(RequestBody.create(body.toString(), JSON));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        // execute blocks the calling thread until the answer arrives, and try-with-resources
        // closes the response on both paths.
        try (Response response = httpClient.okHttpClient.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url + path);
            }
        }
    }

    public static class LogProducerBuilder {
        private HttpClientFactory.HttpClient httpClient;
        private String url;

        public LogProducerBuilder setHttpClient(HttpClientFactory.HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public LogProducerBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Nothing is checked here, so an unset client or url fails only when post runs.
         */
        public LogProducer build() {
            return new LogProducer(httpClient, url);
        }
    }
}
