package com.example.mysql;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * CRC-32 of a text (its UTF-8 bytes), as eight upper-case hex digits.
 */
public class CCrc32 {

    public String Calcula(String dato) {
        CRC32 crc = new CRC32();
        crc.update(dato.getBytes(StandardCharsets.UTF_8));
        return String.format("%08X", crc.getValue());
    }
}
