/*
 * Envelope-encrypts a byte message. A fresh 128-bit AES key encrypts the message in CBC mode, the
 * raw key bytes are encrypted with an RSA public key using OAEP, and the key, ciphertext and IV
 * are packed into a versioned EncryptedMessage protobuf. The constructor throws a RuntimeException
 * if an algorithm is missing. Both ciphers are fields re-initialised on each call, so calls on one
 * instance must not overlap.
 */
package com.amazon.horizon.android.sensorsourcing.lib.transport;

import com.amazon.horizon.sensorsourcing.proto.SensorProto;
import com.amazon.horizon.sensorsourcing.proto.SensorProtoVersion;
import com.google.protobuf.ByteString;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * This class helps encrypt data using different ciphers
 */
public class DataEncryptor {

    private static final String SYMMETRIC_ENCRYPTION_ALGO = "AES/CBC/PKCS5Padding";
    private static final String ASYMMETRIC_ENCRYPTION_ALGO = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final int KEY_SIZE = 128;
    private final KeyGenerator mKeyGenerator;
    private final Cipher mSymmetricCipher;
    private final Cipher mAsymmetricCipher;

    public DataEncryptor() {
        try {
            mKeyGenerator = KeyGenerator.getInstance("AES");
            mKeyGenerator.init(KEY_SIZE, new SecureRandom());
            mSymmetricCipher = Cipher.getInstance(SYMMETRIC_ENCRYPTION_ALGO);
            mAsymmetricCipher = Cipher.getInstance(ASYMMETRIC_ENCRYPTION_ALGO);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Encryption error", e);
        }
    }

    /**
     * Envelope encrypts data and returns an encrypted protobuf message
     * @param message
     * @param publicKey
     * @return
     * @throws GeneralSecurityException
     */
    public byte[] envelopeEncryption(byte[] message, PublicKey publicKey)
            throws GeneralSecurityException {
        // A new key is generated for every message and leaves this method only inside the
        // RSA-encrypted key field.
        SecretKey aesKey = mKeyGenerator.generateKey();
        mSymmetricCipher.init(Cipher.ENCRYPT_MODE, aesKey);
        // Read after init, which generated a random IV. The receiver needs it to decrypt the CBC
        // payload, so it is sent unencrypted beside the payload.
        byte[] iv = mSymmetricCipher.getIV();
        byte[] cipherMessage = mSymmetricCipher.doFinal(message);
        byte[] encodedKey = encryptKey(aesKey, publicKey);
        return buildEncryptedMessage(encodedKey,  cipherMessage, iv).toByteArray();
    }

    private byte[] encryptKey(SecretKey secretKey, PublicKey publicKey)
            throws GeneralSecurityException {
        mAsymmetricCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // Encrypts the 16 raw bytes of the 128-bit AES key.
        return mAsymmetricCipher.doFinal(secretKey.getEncoded());
    }

    private static SensorProto.EncryptedMessage buildEncryptedMessage(
            byte[] encryptedKey, byte[] payload, byte[] iv) {
        SensorProto.EncryptedMessage.Builder messageBuilder =
                SensorProto.EncryptedMessage.newBuilder();
        messageBuilder.setVersion(SensorProtoVersion.ENCRYPTED_MESSAGE_VERSION)
                .setKey(ByteString.copyFrom(encryptedKey))
                .setPayload(ByteString.copyFrom(payload))
                .setIv(ByteString.copyFrom(iv));
        return messageBuilder.build();
    }
}
