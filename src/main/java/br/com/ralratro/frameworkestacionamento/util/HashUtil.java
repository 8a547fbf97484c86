package br.com.ralratro.frameworkestacionamento.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests used by the framework.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * SHA-256 of the UTF-8 text as 64 lowercase hex characters, or null when the digest is not
     * available.
     */
    public static String gerarHash(String texto) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
