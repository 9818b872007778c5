/*
 * Runs one GET or POST request, or serves it from ResourceStore, and fills result with a status
 * and, depending on responseType, the body as text or as a JSONObject. start answers synchronously
 * from the stored copy when cacheResult is set and a copy exists. Otherwise it sends the request
 * with a blocking execute call on a new thread, which sets finished when done. dispatch in the
 * base class then delivers result.
 */
package com.b.a.http;

import com.game.engine.core.JsonCallback;
import com.b.a.geometry.ResourceStore;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class HttpRequestTask extends BaseTask {

    private String url;
    private int requestMethod;
    private int responseType;
    private Object body;
    private HashMap<String, String> headers;
    private boolean cacheResult;
    private String cacheKey;

    public HttpRequestTask(String url, int requestType, int responseType, JsonCallback callback, Object body, HashMap<String, String> headers, boolean cacheResult) {
        this.callback = callback;
        this.url = url;
        this.requestMethod = requestType;
        this.responseType = responseType;
        this.body = body;
        this.headers = headers;
        this.cacheResult = cacheResult;
        // The stored copy is kept under the url and the parameters, so requests that differ only
        // in their parameters don't read each other's data.
        this.cacheKey = body == null || (body instanceof HashMap && ((HashMap) body).isEmpty()) ? url : url + "#" + body;
    }

    public void sendGet() {
        String url = this.url;

        if(body!=null && body instanceof HashMap){
            HashMap<String, String> param = (HashMap<String, String>)body;
            if(param.size()>0) {
                StringBuffer sb = new StringBuffer();
                Iterator<String> keys = param.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if(sb.length()>0){
                        sb.append("&");
                    }
                    sb.append(key);
                    sb.append("=");
                    sb.append(param.get(key));
                }

                if(this.url.contains("?")){
                    url += "&";
                }
                else{
                    url += "?";
                }
                url += sb.toString();
            }
        }

        try {
            Request request = HttpClient.getInstance().newRequest(url, this.headers).build();
            Call call = HttpClient.getInstance().getClient().newCall(request);
            Response response = call.execute();

            handleResponse(response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPost() {
        try {
            // a caller-supplied Content-Type header selects the JSON media type
            int type = 0;
            // Only the presence of the header is checked, not its value.
            if(headers!=null && headers.containsKey("Content-Type")){
                type = 1;
            }
            // A body that is neither a String nor a HashMap gives a null request body.
            RequestBody requestBody = HttpClient.getInstance().buildRequestBody(body, type);
            Request.Builder builder = HttpClient.getInstance().newRequest(this.url, this.headers);
            builder.post(requestBody);
            Request request = builder.build();
            Call call = HttpClient.getInstance().getClient().newCall(request);
            Response response = call.execute();
            handleResponse(response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(Response response){
        try {
            // Reset first, so a failed response leaves status -1 with no data.
            this.result.put("status", -1);
            this.result.put("data", null);
            if (response.isSuccessful()) {
                this.result.put("status", 200);
                String rs = response.body().string();
                // responseType 1 keeps the text and 2 parses JSON. Any other value reports status
                // 200 with no data.
                if(responseType==1) {
                    this.result.put("data", rs);
                }
                else if(responseType==2){
                    // If parsing throws, status stays 200, data stays cleared and the body is not
                    // stored, because the catch skips the save.
                    JSONObject json = new JSONObject(rs);
                    this.result.put("data", json);
                }
                // Every successful body is stored, even when cacheResult is false. It is stored
                // under cacheKey, using the platform default charset.
                ResourceStore.getInstance().saveResource(this.cacheKey, rs.getBytes(), false, false);
            }
            response.body().close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        if(this.started)
            return;
        this.started = true;

        // A stored copy is served on the calling thread, and finished is set before start returns.
        if(this.cacheResult && ResourceStore.getInstance().hasResource(this.cacheKey)){
            loadFromCache();
            this.finished = true;
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty url, or a requestMethod other than 0 or 1, still finishes, with result
                // left empty.
                if(url==null || url.length()<=0) {
                }
                else if(requestMethod==0) {
                    sendGet();
                }
                else if(requestMethod==1) {
                    sendPost();
                }
                finished = true;
            }
        }).start();
    }

    @Override
    protected void release() {
        super.release();
        this.body = null;
    }

    private void loadFromCache(){
        try {
            result.put("status", -1);
            result.put("data", null);
            byte[] data = ResourceStore.getInstance().loadBytes(this.cacheKey);
            // A missing or empty stored copy keeps status -1.
            if(data!=null && data.length>0){
                result.put("status", 200);
                // Decoded with the platform default charset, matching the getBytes call that
                // stored it.
                String rs = new String(data);
                if(responseType==1) {
                    result.put("data", rs);
                }
                else if(responseType==2){
                    JSONObject json = new JSONObject(rs);
                    result.put("data", json);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
