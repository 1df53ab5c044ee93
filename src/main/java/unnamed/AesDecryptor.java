/*
 * Decrypts Base64 text with AES in CBC mode and PKCS7 padding. The constructor derives the key and
 * IV once; every decrypt call re-initialises the one shared Cipher with them before use.
 */
package unnamed;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {
    private final Cipher decrypt;
    private final SecretKeySpec keySpec;
    private AlgorithmParameterSpec ivSpec;

    public AesDecryptor(String key, String iv) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] thedigest = md.digest(key.getBytes("UTF-8"));
        // The key is the lowercase hex of the first 8 MD5 bytes: 8 bytes give 16 hex characters,
        // whose bytes form a 16-byte AES-128 key.
        String md5Key = AppContext.toHexString(Arrays.copyOfRange(thedigest, 0, 8)).toLowerCase
                (Locale.getDefault());
        this.decrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");
        this.keySpec = new SecretKeySpec(md5Key.getBytes(), "AES");
        // AES in CBC mode needs a 16-byte IV, so iv must encode to exactly 16 bytes in the default
        // charset, or init in decrypt throws.
        byte[] ivBytes = iv.getBytes();
        this.ivSpec = new IvParameterSpec(ivBytes);
    }

    public String decrypt(String encrypted) throws Exception {
        decrypt.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] toUncrypt = Base64.decode(encrypted, 0);
        toUncrypt = decrypt.doFinal(toUncrypt);
        return new String(toUncrypt, "UTF-8");
    }
}
