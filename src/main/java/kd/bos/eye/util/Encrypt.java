/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS5 padding, using a fresh Cipher on each call,
 * and returns the Base64 text.
 */
package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {

    /**
     * AES/ECB/PKCS5Padding under the UTF-8 bytes of key (16, 24 or 32 of them), as Base64.
     */
    public static String encryptAes(String plain, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // A key whose UTF-8 form is not 16, 24 or 32 bytes long makes init throw
        // InvalidKeyException, a GeneralSecurityException; non-ASCII characters count as several
        // bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
