/*
 * Thrown when the WebView backing a JavascriptEngine cannot be created.
 */
package com.bravotra.sdk.net;

public class JsEngineException extends Exception {
    public JsEngineException() {
    }

    public JsEngineException(String detailMessage) {
        super(detailMessage);
    }
}
