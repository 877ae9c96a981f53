/*
 * Derives stable SHA-256 hex identifiers from strings, hashing server addresses and local level
 * ids together with a per-install salt.
 */
package dev.melrenex.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

public final class Hashes {
    private Hashes() {}

    public static String sha256Hex(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * The address is trimmed and lower-cased, and a trailing ":25565" is dropped, so "Host:25565 "
     * and "host" give the same key; the NUL separators stop the prefix, address and salt from
     * running together.
     */
    public static String serverKey(String address, String installSalt) {
        String normalized = address.trim().toLowerCase(Locale.ROOT);
        if (normalized.endsWith(":25565")) normalized = normalized.substring(0, normalized.length() - 6);
        return sha256Hex("server\0" + normalized + "\0" + installSalt);
    }

    public static String localKey(String levelId, String installSalt) {
        return sha256Hex("local\0" + levelId + "\0" + installSalt);
    }

    public static String shortHash(String value) {
        return sha256Hex(value).substring(0, 24);
    }
}
