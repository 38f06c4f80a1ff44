package com.bravotra.sdk.network;

import java.util.List;
import java.util.Map;

public interface HttpCallback {
    void onResponse(int statusCode, Object body, Map<String, List<String>> headers);

    void onError(Exception e);
}
