/*
 * Turns a JSON object response into the string that requestJSON caches, keeping Volley's cache
 * metadata. A body that is not a JSON object, such as an array or plain text, fails as a
 * ParseError.
 */
package com.bravotra.sdk.net;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

// Delivers the JSON body with the response headers added under "headers"
public class JsonWithHeadersRequest extends StringRequest {
    JsonWithHeadersRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

        try {
            // Falls back to UTF-8 when the headers name no charset.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject output = new JSONObject(body);
            // Replaces any "headers" key the body already had.
            output.put("headers", new JSONObject(response.headers));
            return Response.success(output.toString(), cacheEntry);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
