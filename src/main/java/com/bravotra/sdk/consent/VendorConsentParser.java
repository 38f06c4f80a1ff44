/*
 * Answers per-vendor consent questions from the IAB consent string kept in the default shared
 * preferences. The constructor reads the string and Base64-decodes it once. isVendorConsented then
 * reads fixed bit offsets through readBits and isBitSet, which treat the decoded bytes as one bit
 * sequence where bit 0 is the highest bit of byte 0. One flag bit chooses whether vendors are
 * stored as a plain bit field or as a list of ranges and single ids.
 */
package com.bravotra.sdk.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

public class VendorConsentParser {


    private final String consentString;
    private final byte[] consentBytes;

    public VendorConsentParser(final Context context){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Strings of length one or less, including the default "0", skip decoding and leave
        // consentBytes null, so every isBitSet call returns false. Longer strings are decoded with
        // the URL-safe alphabet, which uses '-' and '_'.
        consentString = prefs.getString("IABConsent_ConsentString", "0" );
        consentBytes = consentString.length()>1?Base64.decode(  consentString, Base64.URL_SAFE):null;

    }

    private byte bitMaskFor(int bit) {

        // Position counts from the most significant bit: position 0 gives 0x80 and position 7
        // gives 0x01.
        int pos = bit % 8;
        switch(pos) {
            case 0:
                return (byte) Integer.parseInt("10000000", 2);
            case 1:
                return (byte) Integer.parseInt("01000000", 2);
            case 2:
                return (byte) Integer.parseInt("00100000", 2);
            case 3:
                return (byte) Integer.parseInt("00010000", 2);
            case 4:
                return (byte) Integer.parseInt("00001000", 2);
            case 5:
                return (byte) Integer.parseInt("00000100", 2);
            case 6:
                return (byte) Integer.parseInt("00000010", 2);
            case 7:
                return (byte) Integer.parseInt("00000001", 2);
        }

        return (byte) 0;
    }

    /**
     * Reads length bits from startAt with the first bit most significant. For example, the bits 1,
     * 0, 1 give 4 + 0 + 1 = 5.
     */
    public int readBits(int startAt, int length) {
        int aggregated = 0;
        int bitCounter = 0;
        for(int i=startAt; i<startAt+length; i++) {
            if (isBitSet(i)) {
                aggregated += (1 << (length-1-bitCounter));
            }
            bitCounter++;
        }
        return aggregated;
    }

    public boolean isVendorConsented( int vendorId) {

        if( consentString==null ) return false;
        if( consentString.length() == 0) return false;
        // "0" and "1" are answered before any bits are read: "0" refuses every vendor and "1"
        // consents to every vendor.
        if (consentString.equalsIgnoreCase("0")) return false;
        if (consentString.equalsIgnoreCase("1")) return true;

        // highest vendor id covered by the consent string
        if (readBits(156, 16) < vendorId) return false;

        // bit 172 selects range encoding instead of a plain bit field
        if (!isBitSet(172)) {
            // In bit-field encoding vendor 1 sits at bit 173 and vendor 5 at bit 177.
            return isBitSet(172+vendorId);
        }

        boolean defaultConsent = isBitSet(173);
        int numEntries = readBits(174, 12);
        // Range entries start after the 12-bit count held in bits 174 to 185. Each entry begins
        // with a flag bit: when set, the entry is a start/end pair of 1 + 16 + 16 = 33 bits; when
        // clear, it is a single vendor id of 1 + 16 = 17 bits.
        int currentBit = 186;

        for (int i=0; i<numEntries; i++) {
            if (isBitSet(currentBit)) {
                int startVendorId = readBits(currentBit+1, 16);
                int endVendorId = readBits(currentBit+1+16, 16);
                if (startVendorId <= vendorId && vendorId <= endVendorId) {
                    // Listed vendors get the opposite of the default, so with a default of true a
                    // vendor inside a range is refused.
                    return !defaultConsent;
                }
                currentBit += 33;
            } else {
                int specificVendorId = readBits(currentBit+1, 16);
                if (specificVendorId == vendorId) {
                    return !defaultConsent;
                }
                currentBit += 17;
            }
        }

        return defaultConsent;
    }

    public boolean isBitSet( int bit) {

        if(consentBytes==null) return false;

        // bit / 8 picks the byte and bit % 8 the position inside it. For example, bit 173 is byte
        // 21, position 5, mask 0x04.
        byte current = consentBytes[bit / 8];
        byte mask = bitMaskFor(bit % 8);

        return (current & mask) != 0;
    }

    @Override
    public String toString(){
        return consentString;
    }
}
