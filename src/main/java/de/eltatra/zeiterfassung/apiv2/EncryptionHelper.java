/*
 * Encrypts and decrypts whole byte arrays with AES for the whole process through one shared
 * instance that holds the key and the current IV. setKey must run before any encrypt or decrypt
 * call. Decryption only returns the original bytes while the key and IV are still the ones used to
 * encrypt, so calling genIv between the two breaks it. getIv returns the held array itself, which
 * is the IV the next crypt call uses.
 */
package de.eltatra.zeiterfassung.apiv2;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the device key, which is 32 bytes (AES-256), and a random
 * 16-byte IV that is sent along with every request.
 */
public class EncryptionHelper {
    /**
     * Created on the first getInstance call, which is also when the first IV is drawn.
     */
    private static EncryptionHelper instance;
    private final SecureRandom mRandom = new SecureRandom();
    private SecretKeySpec mKey;
    private byte[] mIv;

    private EncryptionHelper() {
        genIv();
    }

    public static EncryptionHelper getInstance() {
        if (instance == null) {
            instance = new EncryptionHelper();
        }
        return instance;
    }

    public void setKey(byte[] key) {
        // SecretKeySpec accepts any length; a key that is not 16, 24 or 32 bytes fails only later,
        // in cipher.init.
        mKey = new SecretKeySpec(key, "AES");
    }

    public void genIv() {
        mIv = new byte[16];
        mRandom.nextBytes(mIv);
    }

    public byte[] getIv() {
        return mIv;
    }

    public byte[] encryptBytes(byte[] src) {
        return crypt(Cipher.ENCRYPT_MODE, src);
    }

    public byte[] decryptBytes(byte[] src) {
        return crypt(Cipher.DECRYPT_MODE, src);
    }

    private byte[] crypt(int mode, byte[] src) {
        try {
            // A new Cipher for each call, so no cipher state carries over between calls.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, mKey, new IvParameterSpec(mIv));
            return cipher.doFinal(src);
        } catch (GeneralSecurityException ex) {
            // A wrong key length, a wrong key or padding that does not fit on decryption all reach
            // the caller as this unchecked exception.
            throw new IllegalStateException(ex);
        }
    }
}
