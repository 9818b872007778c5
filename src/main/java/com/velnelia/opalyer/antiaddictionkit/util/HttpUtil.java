/*
 * Runs the kit's HTTP calls over HttpURLConnection. post and get join getBaseUrl with a path and
 * pass the URL to createRequest, which hands onStart to ThreadSwitchHelper, runs the request
 * through its background hook and hands back the Gson-parsed result or an error through its
 * UI-thread hook. The class also holds a connectivity check, a device identifier cached in shared
 * preferences, and a file download that skips the network when a sidecar file records the saved
 * copy's length.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import kotlin.random.Random;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {
    private static String logTag = "HttpUtil";
    /**
     * These values are only compared with each other to choose between GET and POST.
     */
    private static int REQUEST_TYPE_GET = 0x00000011;
    private static int REQUEST_TYPE_POST = 0x00000012;

    private static String getBaseUrl() {
        // A base URL set in this property (e.g. a test server on this machine) replaces the one below.
        String baseUrl = System.getProperty("alone.api.base.url");
        if (baseUrl != null) {
            return baseUrl;
        }
        String env = CgAntiAddiction.getInstance().getEnv();

        return ("https://" + (env != null && !env.isEmpty() ? env + "-" : "") + "api.example/");
    }

    /**
     * Shared setup for each connection: 8 s read and 15 s connect timeouts, no caching, and a JSON
     * content type only when asked.
     */
    private static void setHttpCommonParams(HttpURLConnection conn, boolean needContentType) {
        conn.setReadTimeout(8000);
        conn.setConnectTimeout(15000);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        if (needContentType) {
            conn.setRequestProperty("Content-Type", "application/json");
        }
    }


    /**
     * Joins entries as key=value with & in the map's iteration order, with no encoding; {a=1, b=2}
     * gives a=1&b=2, an empty map gives an empty string, and a null value is written as null.
     */
    public static String formatQueryData(Map<String, String> originalMap) {
        StringBuilder formatStr = new StringBuilder();
        for (String key : originalMap.keySet()) {
            if (formatStr.length() != 0) {
                formatStr.append("&");
            }
            formatStr.append(key).append("=").append(originalMap.get(key));
        }
        return formatStr.toString();
    }


    public static <T> void post(final String path, final String message, final Type typeOfT, final NetCallback<T> callback) {
        createRequest(REQUEST_TYPE_POST, getBaseUrl() + path, message, typeOfT, callback);
    }


    /**
     * message goes after a question mark as the query string, so the empty message DateUtil passes
     * leaves a URL ending in ?.
     */
    public static <T> void get(final String path, final String message, final Type typeOfT, final NetCallback<T> callback) {
        createRequest(REQUEST_TYPE_GET, getBaseUrl() + path, message, typeOfT, callback);
    }

    /**
     * The caller gets results only through callback: onNext with a non-null parsed object, or
     * onError when parsing yields null, when the status is not 200, or when connecting, writing,
     * reading or parsing throws.
     */
    private static <T> void createRequest(final int requestType, final String url, final String message, final Type typeOfT, final NetCallback<T> callback) {
        Log.d(logTag, "url: " + url);
        final String server_url = url;
        final ThreadSwitchHelper threadSwitchHelper = ThreadSwitchHelper.getInstance();
        threadSwitchHelper.doOnUiThread(new Func0() {
            @Override
            public void call() {
                callback.onStart();
            }
        });

        threadSwitchHelper.doInBackGround(new Func0() {
            @Override
            public void call() {
                HttpURLConnection conn = null;

                try {
                    URL url = new URL((requestType == REQUEST_TYPE_POST ? server_url : server_url + "?" + message));
                    conn = (HttpURLConnection) url.openConnection();
                    setHttpCommonParams(conn, requestType == REQUEST_TYPE_POST);
                    conn.setDoOutput(requestType == REQUEST_TYPE_POST);
                    conn.setRequestMethod(requestType == REQUEST_TYPE_GET ? "GET" : "POST");
                    conn.connect();

                    BufferedWriter out;
                    if (requestType == REQUEST_TYPE_POST) {
                        // The POST body has to be written before getResponseCode, which completes
                        // the request and reads the status.
                        out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                        out.write(message);
                        out.flush();
                    }

                    final int responseCode = conn.getResponseCode();
                    // Only 200 counts as success; any other code, other 2xx codes included,
                    // becomes an exception that names the code.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Lines are joined without their line breaks, which JSON does not need,
                        // and decoded with the platform default charset.
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder resp = new StringBuilder();
                        String temp;
                        while ((temp = br.readLine()) != null) {
                            resp.append(temp);
                        }
                        // Through the Type overload, malformed JSON throws into the catch below,
                        // while an empty body parses to null and reaches onError.
                        final T result = CgGsonUtil.fromJson(resp.toString(), typeOfT);
                        threadSwitchHelper.doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                if (result == null) {
                                    callback.onError(new Exception("结果为空"));
                                } else {
                                    callback.onNext(result);
                                }
                            }
                        });

                    } else {
                        conn.disconnect();
                        threadSwitchHelper.doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                callback.onError(new Exception("错误响应:" + responseCode));
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.e("net error", "网络请求错误");
                    threadSwitchHelper.doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            callback.onError(e);
                        }
                    });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Treats a missing activity or a missing ConnectivityManager as connected, and no active
     * network as disconnected.
     */
    public static boolean checkNetStatus() {
        Activity activity = CgAntiAddiction.getInstance().getActivityWeakReference().get();
        if (activity == null) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }

        // 获取当前活跃的网络信息
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // 判断网络是否连接
        if (networkInfo == null) {
            return false;
        } else {
            return connectivityManager.getActiveNetworkInfo().isAvailable();
        }
    }

    /**
     * Returns the cached identifier when it is non-empty; otherwise it builds one from
     * build-property digits and androidIdFlag and caches it, so later calls return the same value.
     */
    public static String generatePhoneId(Context context) {

        String m_szDevIDShort, m_szAndroidID;
        String cache = SharePreferenceUtil.INSTANCE.getAndroidId(context);
        if (cache != null && !cache.isEmpty()) {
            return cache;
        }

        m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        int androidIdFlag = 0;
        // One particular fixed ANDROID_ID value gets a random digit from 0 to 9; any other ID
        // contributes its length, so a 16-character ID gives 16.
        if (m_szAndroidID.equals("9774d56d682e549c")) {
            androidIdFlag = Random.Default.nextInt(1000000, 100000000) % 10;
        } else {
            androidIdFlag = m_szAndroidID.length() % 10000;
        }

        // Debug mode swaps in a random number from 0 to 99; this only counts on a call with
        // nothing cached.
        if (CgAntiAddiction.getInstance().isDebugMode()) {
            androidIdFlag = Random.Default.nextInt(1000000, 100000000) % 100;
        }

        // Twelve terms are string lengths modulo 10, one digit each, and Build.TIME adds its last
        // digit; with a flag of 16 the ID ends in 16.
        m_szDevIDShort = ""
                + (Build.BOARD.length() % 10) + (Build.FINGERPRINT.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.TIME % 10) + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10)
                + androidIdFlag;
        SharePreferenceUtil.INSTANCE.updateAndroidId(context, m_szDevIDShort);

        return m_szDevIDShort;
    }

    /**
     * Saves path under savePath and calls callback with the file, or with null when the status is
     * not 200 or the download throws. A sidecar numOf_<name> holds the length the server reported.
     * A saved file of exactly that length is returned at once on the calling thread, with no
     * request.
     */
    public static void downLoadFromUrl(final String path, final String savePath, final Func1<File> callback) {

        // 创建保存目录
        File parentFile = new File(savePath);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        String fileName = path.substring(path.lastIndexOf(File.separatorChar) + 1);
        // 确定存储路径
        final File fileLoc = new File(savePath, fileName);

        // 文件中存储的文件的字节数, 用于与记录的长度对比
        final String numfilePath = "numOf_" + fileName;
        final File numfileLoc = new File(savePath, numfilePath);

        // 文件已存在
        if (numfileLoc.exists()) {
            try {
                InputStream numIn;
                StringBuilder oldNum = new StringBuilder();
                numIn = new FileInputStream(numfileLoc);
                BufferedReader inReader = new BufferedReader(new InputStreamReader(numIn));
                String line;
                while ((line = inReader.readLine()) != null) {
                    oldNum.append(line);
                }
                inReader.close();
                // A sidecar that is unreadable or not a number is logged and treated as absent, so
                // the file is fetched again.
                long fileLength = Long.parseLong(oldNum.toString());

                // 文件已存在并且字节数相同
                if (fileLoc.exists() && fileLoc.length() == fileLength) {
                    callback.call(fileLoc);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
            @Override
            public void call() {

                try {
                    URL url = new URL(path);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Passing true adds a JSON content-type header; no method is set, so the
                    // request uses GET.
                    setHttpCommonParams(connection, true);
                    connection.setDoOutput(false);
                    connection.connect();

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // 获取文件总字节数, 返回-1为无法确定总字节数
                        InputStream inputStream = connection.getInputStream();
                        int length = connection.getContentLength();
                        String urlFilePath = connection.getURL().getFile();
                        // The name is taken again from the URL the connection ended at, which
                        // after a redirect can differ from the one the cache check used.
                        String fileName = urlFilePath.substring(urlFilePath.lastIndexOf(File.separatorChar) + 1);

                        // 记录字节数到文件中
                        final String numfilePath = "numOf_" + fileName;
                        final File numfileLoc = new File(savePath, numfilePath);

                        if (!numfileLoc.exists()) {
                            numfileLoc.createNewFile();
                        }
                        // The length is recorded before the body is read, so an interrupted
                        // download leaves a shorter file that fails the next cache check and is
                        // fetched again.
                        FileOutputStream numOut = new FileOutputStream(numfileLoc);
                        numOut.write(("" + length).getBytes());
                        numOut.close();


                        // 文件不存在
                        final File file = new File(savePath, fileName);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // FileOutputStream truncates any earlier copy, and try-with-resources
                        // closes both streams before the callback is handed over.
                        try (BufferedInputStream bfi = new BufferedInputStream(inputStream);
                             FileOutputStream outputStream = new FileOutputStream(file)) {

                            // 文件下载
                            int totle = 0;
                            byte[] bytes = new byte[1024];
                            int len;
                            while ((len = bfi.read(bytes)) != -1) {
                                totle += len;
                                outputStream.write(bytes, 0, len);
                            }
                        }


                        // Only this branch delivers a file; the other branches pass null.
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                callback.call(file);
                            }
                        });
                    } else {
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                callback.call(null);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            callback.call(null);
                        }
                    });
                }
            }
        });


    }

    private static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

}
