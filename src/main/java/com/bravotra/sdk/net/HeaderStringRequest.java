package com.bravotra.sdk.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

// Delivers the body as text together with the response headers
public class HeaderStringRequest extends Request<String> {
    private final ResponseListener listener;
    private Map<String, String> headers;

    public interface ResponseListener {
        void onResponse(String body, Map<String, String> headers);
    }

    public HeaderStringRequest(int method, String url, ResponseListener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        headers = response.headers;
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response, headers);
    }
}
