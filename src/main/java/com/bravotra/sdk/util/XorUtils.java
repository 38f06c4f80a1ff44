/*
 * XORs a string's bytes with a repeating key and returns the result as Base64 text with all
 * whitespace removed.
 */
package com.bravotra.sdk.util;

import android.util.Base64;

public class XorUtils {
    public static String encryptString(String inString,String xorKey)
    {
        String encStr=null;
        try {
            // getBytes uses the platform default charset. A null argument, or an empty key with
            // non-empty input, throws, and the method then returns null. Base64.DEFAULT adds line
            // breaks, which the next line strips.
            encStr = Base64.encodeToString(xorBytes(inString.getBytes(), xorKey.getBytes()), Base64.DEFAULT);
            encStr = encStr.replaceAll("\\s","");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return encStr;
    }

    public static byte[] xorBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];

        for (int i = 0; i < a.length; i++) {
            // The key repeats: with a 2-byte key, bytes 0 to 4 use key bytes 0, 1, 0, 1, 0.
            out[i] = (byte) (a[i] ^ b[i%b.length]);
        }
        return out;
    }
}
