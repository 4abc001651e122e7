package com.miderex.ss;

import android.content.Context;
import android.content.pm.PackageInfo;
import java.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the app's native cipher com.miderex.ss.Er (AES of API payloads and log blocks),
 * with the members com.miderex.sdk.Coder calls. AES/CBC/PKCS5Padding; the AES key is the first 16
 * bytes of SHA-256 of the key text. A null key means the default key, read from the system
 * property "er.key" (plain default "local-er-key"); the backend stand-in uses the same class.
 * Text is Base64 (no wrap). With the head, a random 16-byte IV goes before the cipher text;
 * without it the IV is 16 zero bytes. decode reads the head.
 */
public final class Er {
    private Er() {
    }

    public static String defaultKey() {
        return System.getProperty("er.key", "local-er-key");
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((key == null ? defaultKey() : key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Returns null when raw is not Base64 of a head and cipher text made with this key. */
    public static String decode(Context context, PackageInfo info, String raw, String key) {
        if (raw == null) return null;
        try {
            byte[] data = Base64.getDecoder().decode(raw.trim());
            if (data.length < 32) return null;
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16))
                    .doFinal(data, 16, data.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encode(Context context, PackageInfo info, String raw, String key, boolean withHead) {
        try {
            byte[] iv = new byte[16];
            if (withHead) new SecureRandom().nextBytes(iv);
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv)
                    .doFinal((raw == null ? "" : raw).getBytes(StandardCharsets.UTF_8));
            if (withHead) {
                byte[] both = Arrays.copyOf(iv, 16 + out.length);
                System.arraycopy(out, 0, both, 16, out.length);
                out = both;
            }
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signature check: 1 when the package info carries signatures, else 0. */
    public static int repp(Context context, PackageInfo info, Object assetManager) {
        return info != null && info.signatures != null && info.signatures.length > 0 ? 1 : 0;
    }
}
