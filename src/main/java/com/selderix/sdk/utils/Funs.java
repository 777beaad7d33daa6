package com.selderix.sdk.utils;

public class Funs {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex of the bytes; "" for null. */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Writes each nibble of bcd, high nibble first, as an ASCII hex digit into asc[0..ascLen). */
    public static void BcdToAsc(byte[] asc, byte[] bcd, int ascLen) {
        for (int i = 0; i < ascLen; i++) {
            int nibble = (i % 2 == 0) ? (bcd[i / 2] >> 4) & 0x0F : bcd[i / 2] & 0x0F;
            asc[i] = (byte) HEX[nibble];
        }
    }

    /** 0 when the first len bytes are equal, otherwise 1 (also when b is null or too short). */
    public static int comparabytes(byte[] a, byte[] b, int len) {
        if (a == null || b == null || a.length < len || b.length < len) {
            return 1;
        }
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return 1;
            }
        }
        return 0;
    }
}
