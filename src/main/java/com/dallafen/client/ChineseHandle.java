package com.dallafen.client;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Turns a barcode's bytes into text. Barcodes carry no charset: plain ASCII and valid UTF-8 are
 * read as such, then valid GBK (Chinese), and anything else as Latin-1, which takes every byte.
 */
public class ChineseHandle {

    /** unsignedBytes: the barcode's bytes as values 0..255. */
    public static String chineseBarcode(int[] unsignedBytes) {
        byte[] bytes = new byte[unsignedBytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) unsignedBytes[i];
        }
        for (Charset charset : new Charset[]{StandardCharsets.UTF_8, Charset.forName("GBK")}) {
            try {
                return charset.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                // not this charset: try the next
            }
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
