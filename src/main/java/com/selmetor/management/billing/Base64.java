package com.selmetor.management.billing;

/**
 * Base64 as used for the billing payloads and keys: encoding never breaks lines, decoding
 * reports bad input as a checked Base64DecoderException.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        // NO_WRAP writes the whole result on one line, without line breaks.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            // Invalid input makes android.util.Base64 throw IllegalArgumentException. It is turned
            // into the checked exception so callers must handle bad input.
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 input", e);
        }
    }
}
