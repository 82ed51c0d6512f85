/*
 * Turns a response string into plain text. It trims the text, Base64-decodes it, then AES-CBC
 * decrypts it with the fixed KEY and IV fields. A new Cipher is made on each call, so calls share
 * no cipher state, and every decoding or decryption failure leaves as IOException.
 */
package com.garrotra.mobilepos.utils

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts the bodies the backend sends: standard Base64 of AES/CBC/PKCS5Padding ciphertext,
 * under the key and IV the backend shares with the app.
 */
object EasyAES {
    private val KEY = "garrotra-pos-stand-in-shared-key".toByteArray(Charsets.US_ASCII)
    /**
     * The IV must be 16 bytes, one AES block; any other length makes init throw a
     * GeneralSecurityException, which is then rethrown as IOException.
     */
    private val IV = "garrotra-pos-iv!".toByteArray(Charsets.US_ASCII)

    /**
     * Returns the UTF-8 plain text. Input that is not valid Base64 or does not decrypt raises an
     * IOException, so the HTTP call fails rather than handing ciphertext to Gson.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun decryptString(content: String): String {
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, "AES"), IvParameterSpec(IV))
            return String(cipher.doFinal(Base64.getDecoder().decode(content.trim())), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw IOException("Could not decrypt the response", e)
        } catch (e: IllegalArgumentException) {
            throw IOException("Could not decrypt the response", e)
        }
    }
}
