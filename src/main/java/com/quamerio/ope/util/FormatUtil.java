/*
 * Conversions for JSON lists, Bluetooth byte data and decimal text.
 */
package com.quamerio.ope.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FormatUtil {

    public static ArrayList<JSONObject> jsonArrayToArrayListJSONObject(JSONArray array) throws JSONException {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    public static int unsignedByteToInt(byte b) {
        // Masking drops the sign extension, so byte 0xFF (-1) becomes 255.
        return b & 0xFF;
    }

    public static int[] arrayByteToInt(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = unsignedByteToInt(bytes[i]);
        }
        return ints;
    }

    /**
     * 四个字节合成一个无符号整数，第一个参数为最高位
     */
    public static long bytesTolong(byte b0, byte b1, byte b2, byte b3) {
        // b0 is widened to long before the 24-bit shift, so a high byte of 0x80 or more stays
        // positive. For example, 0x80, 0x00, 0x00, 0x01 gives 2147483649.
        return ((long) unsignedByteToInt(b0) << 24) | (unsignedByteToInt(b1) << 16)
                | (unsignedByteToInt(b2) << 8) | unsignedByteToInt(b3);
    }

    public static String setPrecision(double value, int digits) {
        // Rounds half up to the given number of places and prints without an exponent, e.g.
        // 3.14159 with 2 digits gives "3.14".
        return new BigDecimal(value).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 租期指令：0x02, 0x00, 天(高), 天(低), 时, 分, 秒
     */
    public static byte[] timeToRent(int days, int hours, int minutes, int seconds) {
        // Days are split into a high and a low byte, so 300 days gives 0x01, 0x2C. Days above
        // 65535, and hours, minutes or seconds above 255, keep only their low bits.
        return new byte[]{0x02, 0x00, (byte) (days >> 8), (byte) days, (byte) hours, (byte) minutes, (byte) seconds};
    }
}
