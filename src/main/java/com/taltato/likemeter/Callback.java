/*
 * Single-method listener that hands an action string to its implementer.
 */
package com.taltato.likemeter;

public interface Callback {
    void onAction(String action);
}
