/*
 * Turns a UTF-8 string into Base64 cipher text and back with a key string; both directions build
 * their Cipher through MakeCipher, so the key and IV rules live in one place. A new Cipher is made
 * per call, so the methods share no state between calls.
 */
package com.telvetro.jean;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/CBC/PKCS5Padding. The key is the first 8 UTF-8 bytes of strKey (zero-padded when shorter),
 * and the same 8 bytes are the IV. Texts are UTF-8; the cipher text is Base64 without line breaks.
 */
public class DesUtil {
    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";

    public static String encrypt_FromPlainText_ToEncryptedBase64(String strPlainText, String strKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = MakeCipher(Cipher.ENCRYPT_MODE, strKey);
        // PKCS5 padding always adds 1 to 8 bytes: 5 plain bytes give 8 cipher bytes and 8 give 16,
        // which Base64 turns into 12 or 24 characters.
        byte[] abyEncrypted = cipher.doFinal(strPlainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(abyEncrypted, Base64.NO_WRAP);
    }

    /**
     * Bad Base64 gives IllegalArgumentException; a wrong key or damaged text mostly BadPaddingException.
     */
    public static String decrypt_FromEncryptedBase64_ToPlainText(String strEncryptedBase64, String strKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = MakeCipher(Cipher.DECRYPT_MODE, strKey);
        // Decodes with the same NO_WRAP flag the encrypt side uses, so the two round-trip.
        byte[] abyPlain = cipher.doFinal(Base64.decode(strEncryptedBase64, Base64.NO_WRAP));
        return new String(abyPlain, StandardCharsets.UTF_8);
    }

    private static Cipher MakeCipher(int iMode, String strKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Bytes, not characters, count toward the 8, so a two-byte UTF-8 character uses two of
        // them; longer keys keep only their first 8 bytes.
        byte[] abyKey = Arrays.copyOf(strKey.getBytes(StandardCharsets.UTF_8), 8);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // DES in CBC mode needs an 8-byte IV, which copyOf guarantees here.
        cipher.init(iMode, new SecretKeySpec(abyKey, "DES"), new IvParameterSpec(abyKey));
        return cipher;
    }
}
