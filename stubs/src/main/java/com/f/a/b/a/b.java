// Stand-in for the image loader's fail reason under its short name: holds Universal Image Loader's reason.
package com.f.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b {
    private final FailReason reason;

    public b(FailReason reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return String.valueOf(reason.getType());
    }
}
