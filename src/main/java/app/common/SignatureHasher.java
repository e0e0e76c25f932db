/*
 * Hashes a signing certificate's bytes with SHA-1 and renders the digest as upper-case hex.
 */
package app.common;

import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SignatureHasher {
    /**
     * SHA-1 of the signature bytes, as upper-case hex.
     */
    public static String hash(Signature signature) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
        // Locale.US keeps the upper-casing independent of the device language.
        return HexUtil.toHex(digest).toUpperCase(Locale.US);
    }
}
