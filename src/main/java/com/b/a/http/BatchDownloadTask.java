/*
 * Downloads a list of URLs one after another on a background thread, stores each body in
 * ResourceStore and reports progress through the callback. The worker thread only increments
 * completedCount. dispatch, called from elsewhere, reads that count, sends a progress fraction
 * when it changed and releases the task once every URL is counted. The worker never sets finished,
 * so isFinished turns true only through release.
 */
package com.b.a.http;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.b.a.geometry.ResourceStore;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BatchDownloadTask extends BaseTask {

    private String[] urls;
    /**
     * Written only by the worker thread and read by dispatch; volatile makes each increment
     * visible to the polling thread.
     */
    private volatile int completedCount;
    private int lastReported;
    private boolean encrypt;
    private boolean saveAsCommon;

    public BatchDownloadTask(String[] downloadList, JsonCallback callback, boolean needEncrypt, boolean saveAsCommon) {
        this.callback = callback;
        this.urls = downloadList;
        this.completedCount = 0;
        this.lastReported = 0;
        this.encrypt = needEncrypt;
        this.saveAsCommon = saveAsCommon;
    }

    @Override
    public void start() {
        // start runs at most once; later calls return early until release clears started.
        if(this.started)
            return;
        this.started = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                int total = urls.length;
                for (int i = 0; i < total; i++) {
                    String url = urls[i];
                    downloadFile(url);
                    // Counted even when downloadFile skipped the URL or failed, so progress
                    // reaches urls.length once the loop ends.
                    completedCount++;
                }
            }
        }).start();
    }

    @Override
    public void dispatch() {
        // report progress only when it changed since the last call
        int completed = this.completedCount;
        if(completed != this.lastReported) {
            // Advanced with or without a callback, so a task without one still releases.
            this.lastReported = completed;
            if(this.callback != null){
                try {
                    // Fraction done: for example, 3 of 4 URLs gives 0.75. The same result object
                    // is reused for each report.
                    result.put("process", completed * 1.0f/ this.urls.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.callback.onComplete(result);
            }
        }
        // An empty list reaches this at once (0 >= 0) and releases without any callback.
        if(this.lastReported >= this.urls.length){
            release();
        }
    }

    private void downloadFile(String url){
        // Null, empty or already stored URLs are skipped without a request.
        if(url==null || url.length()<=0 || ResourceStore.getInstance().hasResource(url)){
            return;
        }

        InputStream in = null;
        try {
            Request request = HttpClient.getInstance().newRequest(url, null).build();
            Call call = HttpClient.getInstance().getClient().newCall(request);
            Response response = call.execute();
            // A non-successful response stores nothing; only its body is closed.
            if (response.isSuccessful()) {
                in = response.body().byteStream();
                byte[] dataTemp = Engine.allocBytes(1024);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int lenCell = 0;
                // Copies the body into memory in 1024-byte reads, so saveResource is called once
                // with the whole file.
                while ((lenCell = in.read(dataTemp)) != -1) {
                    out.write(dataTemp, 0, lenCell);
                }
                in.close();
                byte[] data = out.toByteArray();
                ResourceStore.getInstance().saveResource(url, data, this.encrypt, this.saveAsCommon);
            }
            response.body().close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void release() {
        super.release();
        this.urls = null;
    }
}
