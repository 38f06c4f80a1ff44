/*
 * Declares no methods; WebAdView passes an empty anonymous instance of it to handlers.
 */
package com.bravotra.sdk.events;

public interface CustomEventListener {
}
