/*
 * Builds consent strings bit by bit and checks how the vendor consent parser reads them. write
 * sets a value's low bits, most significant first, from a bit offset in a 40-byte buffer. parser
 * stores the buffer base64url-encoded in the default preferences and then builds the parser, which
 * the tests expect to read that preference.
 */
package com.bravotra.sdk.consent;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] bits = new byte[40];

    private void write(int start, int length, int value) {
        for (int i = 0; i < length; i++) {
            // Bit n sits in byte n / 8 under mask 0x80 >> (n % 8); e.g. bit 175 is byte 21, mask
            // 0x01. Bits are only ever set, which works because each test gets a fresh zeroed
            // buffer.
            if ((value >> (length - 1 - i) & 1) == 1) bits[(start + i) / 8] |= (byte) (0x80 >> ((start + i) % 8));
        }
    }

    private VendorConsentParser parser(String consent) {
        // commit writes synchronously, so the value is there when the parser is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABConsent_ConsentString", consent).commit();
        return new VendorConsentParser(context);
    }

    private VendorConsentParser parser() {
        return parser(Base64.getUrlEncoder().encodeToString(bits));
    }

    @Test
    public void bitFieldConsentsTheVendorsWhoseBitIsSet() {
        write(156, 16, 10);
        // Bit 172 stays 0 for the bit-field form, so vendor n is bit 172 + n and vendor 3 is bit
        // 175.
        write(172 + 3, 1, 1);
        VendorConsentParser p = parser();
        assertEquals(10, p.readBits(156, 16));
        assertTrue(p.isVendorConsented(3));
        assertFalse(p.isVendorConsented(4));
        assertFalse(p.isVendorConsented(11)); // above the highest vendor id
    }

    @Test
    public void rangeConsentsInvertTheDefaultForListedVendors() {
        write(156, 16, 100);
        write(172, 1, 1);   // range encoding
        write(173, 1, 1);   // default consent
        write(174, 12, 2);  // two entries
        write(186, 1, 1);   // a range 10..20
        write(187, 16, 10);
        write(203, 16, 20);
        write(219, 1, 0);   // a single vendor 42
        write(220, 16, 42);
        VendorConsentParser p = parser();
        // Default 1 consents to all and listed vendors are flipped: 15 (in 10..20) and 42 are
        // refused, while 21 and 5 are consented.
        assertFalse(p.isVendorConsented(15));
        assertFalse(p.isVendorConsented(42));
        assertTrue(p.isVendorConsented(21));
        assertTrue(p.isVendorConsented(5));
    }

    @Test
    public void shortConsentStringsAreFixedAnswers() {
        assertFalse(parser("0").isVendorConsented(1));
        assertTrue(parser("1").isVendorConsented(1));
        assertFalse(parser("").isVendorConsented(1));
    }

    @Test
    public void subjectToGdprIsReadFromPreferences() {
        assertEquals("Nil", GdprSettings.getSubjectToGdpr(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABConsent_SubjectToGDPR", "1").commit();
        assertEquals("1", GdprSettings.getSubjectToGdpr(context));
    }
}
