package com.bravotra.sdk.net;

import android.content.Context;

// The page's "System" interface of an ad engine
public class SystemInterface {
    public SystemInterface(Context context) {
    }
}
