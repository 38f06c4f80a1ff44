// Stand-in for the outside byte encoder that XorUtils uses: Base64 text, handing on to java.util.Base64.
package com.encoding;

import java.util.Base64;

public class ByteEncoder {
    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
