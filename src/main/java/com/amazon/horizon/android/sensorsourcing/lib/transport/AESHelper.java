/*
 * Encrypts and decrypts byte arrays with AES in GCM mode, and creates 128-bit AES keys for them.
 * newInstance sets up one key generator and one cipher, and returns null if the platform lacks
 * either algorithm. encrypt outputs the IV followed by the ciphertext and tag, and decrypt expects
 * exactly that layout back, so the two work as a pair with the same key. Every call re-initialises
 * the single shared Cipher, so calls on one instance must not overlap.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Helper class for encryption and decryption
 */
public final class AESHelper {
    private static final String TAG = AESHelper.class.getName();

    private static final int KEY_SIZE = 128;
    /**
     * decrypt treats this many leading bytes as the IV, so it must match the IV length the cipher
     * picks in encrypt.
     */
    private static final int IV_SIZE = 12;
    /**
     * GCM tag length in bits, which makes every ciphertext 16 bytes longer than its plaintext.
     */
    private static final int AUTH_TAG_BITS = 128;

    private static final String ERROR_LOG_FORMAT = "Unable to %s message : %s";
    private static final String ENCRYPTION_ALGORITHM = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String PRNG_ALGORITHM = "SHA1PRNG";

    private final KeyGenerator mKeyGenerator;
    private final Cipher mCipher;

    private AESHelper(KeyGenerator keyGenerator, Cipher cipher) {
        mKeyGenerator = keyGenerator;
        mCipher = cipher;
    }

    public static AESHelper newInstance() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM);
            SecureRandom secureRandom = SecureRandom.getInstance(PRNG_ALGORITHM);
            keyGenerator.init(KEY_SIZE, secureRandom);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            return new AESHelper(keyGenerator, cipher);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Unable to create a AESHelper : " + e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "Unable to create AESHelper : " + e.getMessage());
        }

        // Reached only when an algorithm is unavailable, so the result has to be checked for null
        // before use.
        return null;
    }

    /**
     * Takes the IV from the first bytes, as encrypt() writes it.
     */
    public byte[] decrypt(SecretKey key, final byte[] encrypted) {
        try {
            // The IV is read from the first IV_SIZE bytes of the input. Input shorter than IV_SIZE
            // makes this throw IllegalArgumentException, which is logged and gives null.
            mCipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(AUTH_TAG_BITS, encrypted, 0, IV_SIZE));
            // Decrypts everything after the IV. A wrong key or altered bytes fail tag
            // verification, which is logged and yields null instead of plaintext.
            return mCipher.doFinal(encrypted, IV_SIZE, encrypted.length - IV_SIZE);
        } catch (InvalidAlgorithmParameterException | IllegalArgumentException e) {
            Log.e(TAG, String.format(ERROR_LOG_FORMAT, "decrypt", e.getMessage()));
        } catch (InvalidKeyException e) {
            Log.e(TAG, String.format(ERROR_LOG_FORMAT, "decrypt", e.getMessage()));
        } catch (BadPaddingException e) {
            Log.e(TAG, String.format(ERROR_LOG_FORMAT, "decrypt", e.getMessage()));
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, String.format(ERROR_LOG_FORMAT, "decrypt", e.getMessage()));
        }

        return null;
    }

    /**
     * Each message gets a new random IV, written in front of the ciphertext.
     */
    public byte[] encrypt(SecretKey key, byte[] content) {
        try {
            // Initialising without parameters lets the cipher generate a fresh random IV, which is
            // read back on the next line.
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            final byte[] iv = mCipher.getIV();
            final byte[] cipherText = mCipher.doFinal(content);
            // Lays out the IV followed by the ciphertext. With a 12-byte IV and 20 bytes of
            // content, ciphertext plus tag is 36 bytes and the result is 48 bytes.
            final byte[] result = Arrays.copyOf(iv, iv.length + cipherText.length);
            System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
            return result;
        } catch (InvalidKeyException e) {
            Log.e(TAG, String.format(ERROR_LOG_FORMAT, "encrypt", e.getMessage()));
        } catch (BadPaddingException e) {
            Log.e(TAG, String.format(ERROR_LOG_FORMAT, "encrypt", e.getMessage()));
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, String.format(ERROR_LOG_FORMAT, "encrypt", e.getMessage()));
        }

        return null;
    }

    public SecretKey generateKey() {
        return mKeyGenerator.generateKey();
    }
};
