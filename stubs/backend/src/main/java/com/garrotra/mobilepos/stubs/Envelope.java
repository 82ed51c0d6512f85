// Stand-in for the restaurant backend's reply encryption: the framing that the app's
// network/NetworkInterceptor.java strips and utils/EasyAES.decryptString decrypts.
package com.garrotra.mobilepos.stubs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a 200 reply body with AES/CBC/PKCS5Padding (shared stand-in key and IV, standard Base64,
 * no line breaks), then inserts random filler that the interceptor's cuts remove again.
 *
 * The interceptor, for a body longer than 87 characters, cuts in turn: [0,15), [8,15), [14,22),
 * [22,28), [28,35) of the string left by the cut before, and finally the 15 characters ending 3
 * before the end. {@link #pad} makes those insertions in reverse order. A cipher text whose padded
 * form would be 87 characters or fewer is sent as it is, which the interceptor decrypts uncut.
 */
final class Envelope {
    static final byte[] KEY = "garrotra-pos-stand-in-shared-key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] IV = "garrotra-pos-iv!".getBytes(StandardCharsets.US_ASCII);
    /** Total filler: 15 + 7 + 8 + 6 + 7 + 15. */
    static final int FILLER = 58;
    /** The interceptor cuts only bodies longer than this. */
    static final int CUT_ABOVE = 87;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Envelope() {}

    static String seal(String json) {
        return pad(encrypt(json));
    }

    static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Inverse of the interceptor's cuts. */
    static String pad(String cipher) {
        if (cipher.length() + FILLER <= CUT_ABOVE) return cipher;
        StringBuilder b = new StringBuilder(cipher);
        b.insert(b.length() - 3, filler(15));
        b.insert(28, filler(7));
        b.insert(22, filler(6));
        b.insert(14, filler(8));
        b.insert(8, filler(7));
        b.insert(0, filler(15));
        return b.toString();
    }

    private static String filler(int n) {
        StringBuilder s = new StringBuilder(n);
        for (int i = 0; i < n; i++) s.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return s.toString();
    }
}
