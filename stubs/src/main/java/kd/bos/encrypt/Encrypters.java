package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the host's kd.bos.encrypt.Encrypters: reversible encryption of configured
 * secrets. An encoded value is "{AES}" + Base64 of AES under the setting
 * "kd.bos.encrypt.encryptKey"; a value without that mark is plain and decodes to itself.
 */
public class Encrypters {
    private static final String MARK = "{AES}";

    public static String encode(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return MARK + Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String value) {
        if (value == null || !value.startsWith(MARK)) {
            return value;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(value.substring(MARK.length())));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        String secret = System.getProperty("kd.bos.encrypt.encryptKey", "");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
