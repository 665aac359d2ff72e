/*
 * Turns text into a Base64 message and back with one AES key that the constructor derives once.
 * Both methods reuse the single Cipher and re-initialise it on every call, so one instance must
 * not be used by two threads at once. The encrypt output has exactly the layout decrypt reads:
 * bytes 0 to 15 are the IV and the rest is the cipher text.
 */
package com.welledor.ig;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of the app's server protocol: AES-256/CBC/PKCS5 with a key made from the shared
 * secret by SHA-256. Each message gets a random 16-byte IV, sent before the cipher text, and the
 * whole is Base64. The code gives no secret: it is the setting "scribbl.crypt.key", without which
 * no CryptLib is made.
 */
public class CryptLib {

    public static final String KEY_SETTING = "scribbl.crypt.key";

    /**
     * Shared by both directions; each call puts it into its own mode and IV before use, so calls
     * must not overlap.
     */
    private final Cipher cipher;
    private final SecretKeySpec key;

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        String secret = System.getProperty(KEY_SETTING);
        // Throwing here means an instance without a key is never built.
        if (secret == null) throw new IllegalStateException("No key: the setting " + KEY_SETTING + " is not set");
        // SHA-256 always gives 32 bytes, so the key is AES-256 whatever the secret's length; a
        // 5-character secret still yields a 32-byte key.
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    public String encryptPlainTextWithRandomIV(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        // A fresh IV per message makes two encryptions of the same text differ.
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Layout: the 16 IV bytes, then the cipher text; decrypt reads the IV back from offset 0.
        byte[] message = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, message, 0, iv.length);
        System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
        // NO_WRAP keeps the message on one line with no line breaks.
        return Base64.encodeToString(message, Base64.NO_WRAP);
    }

    /**
     * Throws for text that is not such a message, or was made with another secret.
     */
    public String decryptCipherTextWithRandomIV(String cipherText) throws GeneralSecurityException {
        // Malformed Base64 surfaces here as an IllegalArgumentException, not as a
        // GeneralSecurityException.
        byte[] message = Base64.decode(cipherText, Base64.DEFAULT);
        // 32 is the 16-byte IV plus one 16-byte block; PKCS5 always adds padding, so every real
        // message is at least that long.
        if (message.length < 32) throw new GeneralSecurityException("Message too short");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(message, 0, 16));
        // With a different secret, the padding check in doFinal usually fails and throws, which is
        // how a wrong key is detected.
        return new String(cipher.doFinal(message, 16, message.length - 16), StandardCharsets.UTF_8);
    }
}
