/*
 * Gives out RSA public keys by key name, decrypts the passwords the browser sends with them, and
 * hashes passwords with plain SHA-256. getPublicKey must run first for a name, because it creates
 * the key pair and stores both halves as Base64 fields of one cache entry. getDecryptPassword then
 * reads the private half of that same entry. Each getPublicKey call resets the entry's expiry, so
 * a key name that keeps being asked for keeps its pair.
 */
package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.eye.auth.SessionStore;

/**
 * Passwords sent by the browser are RSA-encrypted (PKCS#1 v1.5, Base64) with the public key that
 * /eye/getPublicKey gave out for a key name; the key pair of each name is kept in the session cache.
 */
public class MonitorLoginUtils {

    /**
     * The cache entry type is this prefix plus the key name, so each key name has its own entry
     * holding two fields.
     */
    private static final String KEY_PREFIX = "monitor-rsa-key-";
    private static final String PUBLIC_KEY = "public";
    private static final String PRIVATE_KEY = "private";

    /**
     * The Base64 X.509 public key of the key name, made on first request; it lives on for
     * monitor.rsa.key.timeout seconds (1800) after the last request.
     */
    public static synchronized String getPublicKey(String keyName) throws GeneralSecurityException {
        // synchronized makes generation serial within this JVM, so two first requests for the same
        // name in this process cannot store two different pairs.
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String type = KEY_PREFIX + keyName;
        String publicKey = (String) cache.get(type, PUBLIC_KEY);
        if (publicKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            // The private key is stored before the public one. A public key that is present, which
            // is what skips generation, was therefore written after its private key.
            cache.put(type, PRIVATE_KEY, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            cache.put(type, PUBLIC_KEY, publicKey);
        }
        // The expiry is reset on every call, not only when the pair is first made.
        cache.expireAfter(type, Integer.getInteger("monitor.rsa.key.timeout", 1800));
        return publicKey;
    }

    /**
     * Turns a Base64 RSA ciphertext back into the UTF-8 password, using the private key stored
     * under the same key name. It throws GeneralSecurityException when no key was made for that
     * name or the entry has expired.
     */
    public static String getDecryptPassword(String keyName, String cipherText) throws GeneralSecurityException {
        String privateKey = (String) SessionStore.get().getCache().get(KEY_PREFIX + keyName, PRIVATE_KEY);
        if (privateKey == null) {
            throw new GeneralSecurityException("No key for " + keyName + ", get the public key first");
        }
        // The private key is stored as Base64 PKCS#8 bytes, so it is rebuilt through
        // PKCS8EncodedKeySpec.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // With a 2048-bit key the decoded ciphertext must be exactly 256 bytes, and the plaintext
        // can be at most 245 bytes.
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }

    /**
     * The hex SHA-256 of a password, the form of old stored passwords.
     */
    public static String encryptPSWWihtSHA256(String password) {
        try {
            // 32 digest bytes become 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // For a byte, %02x prints the unsigned value padded to two digits. For example, 10
                // gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
