package cn.net.dratelix.pdu;

import java.util.Base64;

/**
 * base64 (no line wraps) and the salting that Dp applies to what it stores.
 */
public class EncodeUtils {
    private static final byte[] SALT = "pdu".getBytes();

    /**
     * Strict: input that is not base64 throws IllegalArgumentException, so that ZipUtil can fall
     * back to the raw bytes (android.util.Base64 skips bad characters instead).
     */
    public static byte[] base64Decode(byte[] input) {
        return Base64.getDecoder().decode(input);
    }

    public static byte[] base64Decode(String input) {
        return Base64.getDecoder().decode(input);
    }

    public static String base64Encode2String(byte[] input) {
        return Base64.getEncoder().encodeToString(input);
    }

    /**
     * XORs the bytes with a fixed salt, so a second call gives the original bytes back.
     */
    public static byte[] getAddSaltBytes(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ SALT[i % SALT.length]);
        }
        return out;
    }
}
