/*
 * Checks that ChineseHandle.chineseBarcode gives back the original text when the barcode comes as
 * unsigned byte values, for plain ASCII, mixed UTF-8, GBK Chinese and a single Latin-1 accented
 * letter.
 */
package com.dallafen.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ChineseHandleTest {

    /**
     * Widens each signed byte to its 0..255 value, so 0xE9, which is -23 as a byte, becomes 233.
     * This matches the int[] that chineseBarcode takes.
     */
    private static int[] unsigned(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    @Test
    public void guessesUtf8ThenGbkThenLatin1() {
        assertEquals("ABC-123", ChineseHandle.chineseBarcode(unsigned("ABC-123".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("Gasolina 中文 ñ", ChineseHandle.chineseBarcode(unsigned("Gasolina 中文 ñ".getBytes(StandardCharsets.UTF_8))));
        assertEquals("条码中文", ChineseHandle.chineseBarcode(unsigned("条码中文".getBytes(Charset.forName("GBK")))));
        // Latin-1 "café": its last byte starts a UTF-8 and a GBK sequence that never ends
        assertEquals("café", ChineseHandle.chineseBarcode(new int[]{0x63, 0x61, 0x66, 0xE9}));
    }
}
