/*
 * Completion callback for fetchResource: exception is null on success, and result is null on
 * failure.
 */
package com.bravotra.sdk.net;

public interface JsResultListener {
    void onResult(Exception exception, String result);
}
