package com.selderix.i9000s.api.emv;

import java.util.Arrays;

/**
 * Hex, TLV and track 2 helpers of the EMV kernel API.
 */
public class Funs {

    /**
     * The value (hex) of the first data object with this tag in a BER-TLV list (hex; one or more
     * byte tags, lengths of one byte or 81 / 82 and one or two); "" when it is absent or the list
     * ends short.
     */
    public static String TLV_Find(String tag, String tlv) {
        if (tag == null || tlv == null) {
            return "";
        }
        String s = tlv.toUpperCase();
        int i = 0;
        try {
            while (i + 4 <= s.length()) {
                int start = i;
                boolean more = (Integer.parseInt(s.substring(i, i + 2), 16) & 0x1F) == 0x1F;
                i += 2;
                while (more) {
                    more = (Integer.parseInt(s.substring(i, i + 2), 16) & 0x80) != 0;
                    i += 2;
                }
                String found = s.substring(start, i);
                int len = Integer.parseInt(s.substring(i, i + 2), 16);
                i += 2;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = Integer.parseInt(s.substring(i, i + 2 * n), 16);
                    i += 2 * n;
                }
                if (found.equalsIgnoreCase(tag)) {
                    return s.substring(i, i + 2 * len);
                }
                i += 2 * len;
            }
        } catch (RuntimeException e) {
            return "";
        }
        return "";
    }

    /** Each byte of the hex as a character: "3030" gives "00". */
    public static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /** The value right-aligned in the template's width, filled on the left from the template: ("123", "00000") gives "00123"; a longer value keeps its last characters. */
    public static String FormatvalueByLeft(String value, String template) {
        String v = value == null ? "" : value;
        String s = template.substring(0, Math.max(0, template.length() - v.length())) + v;
        return s.substring(s.length() - template.length());
    }

    /** The value laid over the start of the template, the rest of the template kept on the right: ("12", "FFFF") gives "12FF". */
    public static String FormatWithvalueR(String value, String template) {
        String v = value == null ? "" : value;
        return v.length() >= template.length() ? v.substring(0, template.length()) : v + template.substring(v.length());
    }

    /** The card number of track 2 (hex, as in tag 57): what comes before the separator ("D" or "="), padding F dropped. */
    public static String GetCardNoFromTrack2(String track2) {
        String t = track2.toUpperCase();
        int sep = separator(t);
        return (sep < 0 ? t : t.substring(0, sep)).replaceAll("F+$", "");
    }

    /** The expiry date (YYMM) of track 2: the four digits after the separator; "" without one. */
    public static String GetExpDateFromTrack2(String track2) {
        int sep = separator(track2.toUpperCase());
        return sep < 0 || sep + 5 > track2.length() ? "" : track2.substring(sep + 1, sep + 5);
    }

    private static int separator(String track2) {
        int d = track2.indexOf('D');
        return d >= 0 ? d : track2.indexOf('=');
    }

    /** Upper-case hex of the first len bytes. */
    public static String bytes2HexString(byte[] data, int len) {
        return com.selderix.sdk.utils.Funs.bytesToHexString(Arrays.copyOf(data, len));
    }
}
