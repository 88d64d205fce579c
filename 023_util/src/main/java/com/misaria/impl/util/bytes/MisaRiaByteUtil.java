/*
 * Static helpers that split ints and longs into big-endian bytes and join them back, plus UTF-8
 * string encoding and decoding. The private constructor keeps the class from being instantiated.
 */
package com.misaria.impl.util.bytes;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between numbers or strings and the bytes of the binary protocols. Numbers are
 * big-endian, the same order as ByteBuffer, and strings are UTF-8.
 */
public class MisaRiaByteUtil {

    private MisaRiaByteUtil() {
    }

    public static byte[] intToBytes(int value) {
        // Example: 258 (0x00000102) gives 00 00 01 02; each cast keeps only the lowest 8 bits of
        // the shifted value.
        return new byte[] {
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }

    /**
     * Reads the first 4 bytes; FF FF FF FF (what four reads at end of stream give) is -1.
     */
    public static int bytesToInt(byte[] bytes) {
        // Each & 0xFF stops a negative byte from sign-extending; without it, 0x80 at index 3 would
        // set the top 24 bits as well. An array shorter than 4 throws
        // ArrayIndexOutOfBoundsException.
        return ((bytes[0] & 0xFF) << 24)
                | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8)
                | (bytes[3] & 0xFF);
    }

    public static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        // Fills from the last index down, taking the lowest 8 bits each round, so index 0 ends up
        // holding the highest byte.
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }

    /**
     * Reads the first 8 bytes.
     */
    public static long bytesToLong(byte[] bytes) {
        long result = 0L;
        for (int i = 0; i < 8; i++) {
            // Eight shifts of 8 move the first byte to the top; any bytes past index 7 are
            // ignored.
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    public static byte[] stringToBytesUTF(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToStringUTF(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
