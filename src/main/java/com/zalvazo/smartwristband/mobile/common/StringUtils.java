/*
 * String and byte helpers.
 *
 * Byte order: intToBytes and byteArrayToBasicType are LITTLE-ENDIAN (low byte first), the order the
 * wristband uses on every characteristic (sn, sizes, epoch seconds, durations, steps, clock, user info).
 * The wristband stand-in uses the same order.
 */
package com.zalvazo.smartwristband.mobile.common;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the string is null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The string as an int, or def when it is null or not a number.
     */
    public static int toInt(String str, int def) {
        if (isEmpty(str)) {
            return def;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * True only for "true" (any case); null gives false.
     */
    public static boolean toBool(String str) {
        return Boolean.parseBoolean(str);
    }

    /**
     * The low len bytes of value (two's complement), low byte first.
     */
    public static byte[] intToBytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) ((value >> (8 * i)) & 0xff);
        }
        return bytes;
    }

    /**
     * The unsigned value of len (1, 2 or 4) bytes of data from offset, low byte first.
     */
    public static int byteArrayToBasicType(byte[] data, int offset, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            value |= (data[offset + i] & 0xff) << (8 * i);
        }
        return value;
    }
}
