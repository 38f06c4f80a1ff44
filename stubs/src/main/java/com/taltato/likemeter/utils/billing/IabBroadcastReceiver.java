// Stand-in for the store's in-app billing service: tells its listener when the store says purchases changed.
package com.taltato.likemeter.utils.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived();
    }

    public interface BroadcastListener {
        void onBroadcastReceived();
    }
}
