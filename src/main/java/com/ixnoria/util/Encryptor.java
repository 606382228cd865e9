package com.ixnoria.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text encryption: the key is the SHA-256 of the given key text, and each result is the Base64
 * of a random IV followed by the cipher text.
 */
public final class Encryptor {
    private static final String DATA_KEY = "ixnoria-raw-data";
    private static boolean ready = false;
    private static Encryptor instance;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public Encryptor(String key) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(hash, "AES");
    }

    /**
     * The shared instance for stored and posted rows. It can be had only once an account is saved
     * (setReady(true)); renew builds a new one.
     */
    public static synchronized Encryptor getInstance(boolean renew) throws GeneralSecurityException {
        if (!ready) {
            throw new IllegalStateException("Encryptor is not ready: no account is saved");
        }
        if (instance == null || renew) {
            instance = new Encryptor(DATA_KEY);
        }
        return instance;
    }

    public static synchronized void setReady(boolean ready) {
        Encryptor.ready = ready;
    }

    public String encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return Base64.getEncoder().encodeToString(all);
    }

    public String decrypt(String text) throws GeneralSecurityException {
        byte[] all = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
