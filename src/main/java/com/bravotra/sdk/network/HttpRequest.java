package com.bravotra.sdk.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts a JSON body to a URL off the calling thread and tells the callback the answer.
 */
public class HttpRequest {
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private JSONObject body;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void send(final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
                        in.close();
                    }
                    callback.onResponse(status, data.toString("UTF-8"), connection.getHeaderFields());
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        }).start();
    }
}
