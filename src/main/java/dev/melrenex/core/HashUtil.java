/*
 * Turns server addresses and local directory/UUID pairs into SHA-256 hex keys, and derives a
 * 24-character short form by hashing a full key again.
 */
package dev.melrenex.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

public final class HashUtil {
    private HashUtil(){}
    public static String sha256Hex(String value){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));}catch(NoSuchAlgorithmException impossible){throw new AssertionError(impossible);}}
    /**
     * The host is trimmed and lowercased, and a trailing default port is dropped, so
     * "MC.Host:25565" and "mc.host" yield the same key.
     */
    public static String serverKey(String address,String profile){String host=address.trim().toLowerCase(Locale.ROOT);if(host.endsWith(":25565"))host=host.substring(0,host.length()-6);return sha256Hex("server\0"+host+"\0"+profile);}
    public static String localKey(String directory,String uuid){return sha256Hex("local\0"+directory+"\0"+uuid);}
    public static String shortKey(String fullKey){return sha256Hex(fullKey).substring(0,24);}
}
