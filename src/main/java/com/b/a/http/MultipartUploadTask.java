/*
 * Uploads one local file as multipart/form-data on a background thread. Each entry of formFields
 * is sent as a text part, followed by the file bytes as a part named file. The file path is
 * resolved through ResourceStore, and the filename comes from the formFields entry called name.
 * The upload uses HttpURLConnection directly, so the headers and interceptor set up by HttpClient
 * are not applied. result receives only the HTTP status code; the response body is not read.
 */
package com.b.a.http;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.b.a.geometry.ResourceStore;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultipartUploadTask extends BaseTask {

    private String url;
    private HashMap<String, String> formFields;
    private String filePath;

    public MultipartUploadTask(String url, String filePath, JsonCallback callback, HashMap<String, String> formFields) {
        this.url = url;
        this.callback = callback;
        this.formFields = formFields;
        this.filePath = filePath;
    }

    @Override
    public void start() {
        if(this.started)
            return;
        this.started = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
                finished = true;
            }
        }).start();
    }

    private void upload(){

        // With no form fields, nothing is sent and the task finishes with an empty result.
        if(formFields==null){
            return;
        }

        String localPath = ResourceStore.getInstance().getLocalPath(this.filePath);
        String name = this.formFields.get("name");

        FileInputStream fis = null;
        DataOutputStream dos = null;
        HttpURLConnection con = null;
        try {
            fis = new FileInputStream(localPath);
            // The whole file is read into one array sized by available() before the connection
            // opens.
            byte[] data = Engine.allocBytes(fis.available());
            fis.read(data);

            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "******";

            URL url = new URL(this.url);
            con = (HttpURLConnection) url.openConnection();
            // Chunked streaming lets the body be sent without a Content-Length, in chunks of 1
            // MiB.
            con.setChunkedStreamingMode(1024*1024);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            dos = new DataOutputStream(con.getOutputStream());

            {
                StringBuffer paramSB = new StringBuffer();
                Iterator<Map.Entry<String, String>> iterator = this.formFields.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();

                    // Each part opens with --boundary, here --****** followed by CRLF, then its
                    // header, a blank line and the value.
                    paramSB.append(twoHyphens + boundary + end);
                    paramSB.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + end);
                    paramSB.append(end);
                    paramSB.append(entry.getValue() + end);
                }
                dos.write(paramSB.toString().getBytes());
            }

            {
                StringBuffer fileSB = new StringBuffer();
                fileSB.append(twoHyphens + boundary + end);
                fileSB.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"" + end);
                fileSB.append("Content-Type: image/jpeg" + end);
                fileSB.append(end);

                dos.write(fileSB.toString().getBytes());
                dos.write(data, 0, data.length);
                dos.write(end.getBytes());
                // The closing delimiter adds two trailing hyphens, which ends the multipart body.
                dos.write((twoHyphens + boundary + twoHyphens + end).getBytes());

                dos.flush();

                // Blocks until the server replies to the flushed body.
                int code = con.getResponseCode();

                result.put("status", code);

                fis.close();
                dos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fis != null) fis.close();
                if (dos != null) dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The connection is disconnected in every case, including after an exception.
            if (con != null) con.disconnect();
        }
    }
}
