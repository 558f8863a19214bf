package com.selmetor.management.billing;

import android.text.TextUtils;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the holder of the app's billing key.
 */
public final class PaymentSecure {
    private static final String TAG = "PaymentSecure";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * The signature is checked only with this algorithm. Data signed with any other algorithm does
     * not verify, and the method returns false.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private PaymentSecure() {
    }

    /**
     * @param base64PublicKey the X.509 RSA public key, Base64 encoded
     * @param signedData the purchase JSON exactly as the store sent it
     * @param signature the store's Base64 signature of signedData
     * @return true only when the signature verifies with the key; false for a key or signature
     * that cannot be read or does not verify
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty key, data or signature is refused before any decoding, so missing data
        // never verifies.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data");
            return false;
        }
        try {
            // A key that is not valid Base64, or not an X.509 RSA key, ends in the catch with a
            // false result.
            byte[] keyBytes = Base64.decode(base64PublicKey);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // These bytes must match the bytes that were signed. UTF-8 is fixed so the result does
            // not depend on the platform's default charset.
            verifier.update(signedData.getBytes("UTF-8"));
            // A signature that decodes but does not match gives false here. Malformed signatures
            // go to the catch instead.
            return verifier.verify(Base64.decode(signature));
        } catch (Base64DecoderException | GeneralSecurityException | IllegalArgumentException
                | java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "Purchase verification failed", e);
            return false;
        }
    }
}
