/*
 * Does the ad service's HTTP work with HttpURLConnection. request runs a GET on a worker thread
 * and delivers the parsed answer through an ApiCallback, post sends JSON on the calling thread,
 * and downloadFile caches files on disk. Every call builds its URL from getBaseUrl and opens its
 * connection through open, which applies the configured TLS settings and timeouts. send does the
 * exchange and rejects any status but 200.
 */
package lib.ad.base.api;

import ad.sys.util.JsonUtils;
import ad.sys.util.ThreadHelper;

import android.util.Base64;
import android.util.Log;

import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.data.CgAdAuth;
import com.velnelia.cgad.config.CgAdSdkConfig;
import com.velnelia.cgad.util.CgInitContentProvider;

import sdk.common.task.ThreadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

/**
 * The ad service's HTTP client. Its base URL is the system property alone.api.base.url when that is
 * set (the setting the anti-addiction kit reads too), otherwise the service's own host for the
 * configured env.
 */
public class AdApiClient {
    /**
     * Read again on every call, so setting the property changes where later requests go.
     */
    public static final String BASE_URL_PROPERTY = "alone.api.base.url";
    private static final String logTag = "AdApiClient";

    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (url != null && !url.isEmpty()) {
            return url;
        }
        String env = CgAdSdk.getInstance().getConfig().getEnv();
        return "https://" + (env != null && !env.isEmpty() ? env + "-" : "") + "api.example/";
    }

    /**
     * The auth as JSON, RSA-encrypted (PKCS#1) with the config's X.509 public key, in Base64. Null
     * when the key is missing or unusable.
     */
    public static String encryptAuth(CgAdAuth auth) {
        try {
            // A missing or malformed key throws somewhere in these steps and lands in the catch,
            // so callers get null, not an exception.
            byte[] keyBytes = Base64.decode(CgAdSdk.getInstance().getConfig().getPublicKey(), Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            // PKCS#1 padding caps the input at the key size in bytes minus 11, e.g. 245 bytes for
            // a 2048-bit key; longer auth JSON fails and also gives null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(JsonUtils.toJson(auth).getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the result on one line, without the line breaks DEFAULT inserts.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(logTag, "encrypt auth failed: " + e);
            return null;
        }
    }

    /**
     * key=value pairs joined with '&', both URL-encoded; a null value is sent empty.
     */
    public static String buildQuery(HashMap<String, String> params) {
        StringBuilder query = new StringBuilder();
        // HashMap has no fixed order, so pairs may appear in any order, and an empty map gives an
        // empty string; URLEncoder turns a space into '+', so {q: "a b"} gives q=a+b.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() != 0) {
                query.append("&");
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            query.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    /**
     * GET path?query on a new thread; the answer is parsed as typeOfT. Every callback runs on the
     * main thread.
     */
    public static <T> void request(final String path, final String query, final Type typeOfT, final ApiCallback<T> callback) {
        final ThreadHelper threadHelper = new ThreadHelper();
        // onStart is posted to the main thread before the worker thread is started.
        threadHelper.runOnMain(new ThreadTask() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        threadHelper.runOnNewThread(new ThreadTask() {
            @Override
            public void run() {
                try {
                    // A null or empty query adds no '?'.
                    String url = getBaseUrl() + path + (query == null || query.isEmpty() ? "" : "?" + query);
                    final T result = JsonUtils.fromJsonType(send("GET", url, null), typeOfT);
                    // A null parse, e.g. from an empty body, becomes an error, so onSuccess never
                    // receives null.
                    if (result == null) {
                        throw new IOException("empty answer from " + path);
                    }
                    threadHelper.runOnMain(new ThreadTask() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    threadHelper.runOnMain(new ThreadTask() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * POSTs a JSON body to path and returns the answer's text, on the calling thread.
     */
    public static String post(String path, String json) throws IOException {
        // Blocking, and on Android a network call from the main thread throws
        // NetworkOnMainThreadException; AdEventReporter calls it from a new thread.
        return send("POST", getBaseUrl() + path, json);
    }

    /**
     * Fetches url into the cache on a new thread. With useCache, a file already cached is kept and
     * not fetched again.
     */
    public static void downloadFile(final String url, final boolean useCache) {
        // A null or empty url does nothing, and no thread is started.
        if (url == null || url.isEmpty()) {
            return;
        }
        new ThreadHelper().runOnNewThread(new ThreadTask() {
            @Override
            public void run() {
                File file = getCachedFile(url);
                // An empty cached file counts as absent and is fetched again even with useCache.
                if (useCache && file.exists() && file.length() > 0) {
                    return;
                }
                // The bytes go to a .part file that is renamed only when complete, so the cached
                // name never holds a half-written file.
                File part = new File(file.getPath() + ".part");
                try {
                    HttpURLConnection conn = open("GET", url);
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        in.transferTo(out);
                    } finally {
                        // Disconnected whether the copy succeeded or not.
                        conn.disconnect();
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                } catch (IOException e) {
                    // Any failure deletes the partial file and is only logged; the caller is not
                    // told.
                    part.delete();
                    Log.e(logTag, "download " + url + " failed: " + e);
                }
            }
        });
    }

    /**
     * Where url is cached; the file exists only once downloadFile has fetched it.
     */
    public static File getCachedFile(String url) {
        // Reads CgInitContentProvider.appContext, which must be set before any call; the cg_ad
        // folder is created on demand.
        File dir = new File(CgInitContentProvider.appContext.getCacheDir(), "cg_ad");
        dir.mkdirs();
        // Named by the URL's hash code in unsigned hex: a hash of 255 gives ff, a hash of -1 gives
        // ffffffff.
        return new File(dir, Integer.toHexString(url.hashCode()));
    }

    private static HttpURLConnection open(String method, String url) throws IOException {
        // openConnection does not connect yet, so the settings below still take effect.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        CgAdSdkConfig config = CgAdSdk.getInstance().getConfig();
        // TLS settings apply only to https URLs and only when the config supplies them; otherwise
        // the platform defaults stay.
        if (conn instanceof HttpsURLConnection) {
            if (config.getSslSocketFactory() != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(config.getSslSocketFactory());
            }
            if (config.getHostnameVerifier() != null) {
                ((HttpsURLConnection) conn).setHostnameVerifier(config.getHostnameVerifier());
            }
        }
        conn.setRequestMethod(method);
        // Read timeout 8 s, connect timeout 15 s; running out of either raises an IOException.
        conn.setReadTimeout(8000);
        conn.setConnectTimeout(15000);
        return conn;
    }

    private static String send(String method, String url, String json) throws IOException {
        HttpURLConnection conn = open(method, url);
        try {
            // Output is switched on only for a non-null body; GET passes null and sends none.
            if (json != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request, and every status but 200, 201 and 204 included,
            // becomes an IOException.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(body);
            }
            // The whole body is held in memory and decoded as UTF-8.
            return body.toString(StandardCharsets.UTF_8);
        } finally {
            // Runs on both success and failure, so the connection is always closed.
            conn.disconnect();
        }
    }
}
