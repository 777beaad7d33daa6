package com.quatevia.barcode;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the decoder library's image scanner (not the real engine). The engine decodes only
 * when licensed, and LicenseMgr never accepts an activation here: this unlicensed engine decodes
 * nothing: every image gives 0 (no result). It keeps the table of code types (name -> on 1 /
 * off 0) that SymbologySetting reads and sets.
 */
public class ImageScanner {
    private static final String[] CODE_TYPES = {"AZTEC", "CODABAR", "CODE 11", "CODE 128", "CODE 39",
            "CODE 93", "DATA MATRIX", "EAN-13", "EAN-8", "HAXIN", "INTERLEAVED 25", "MAXICODE", "PDF417",
            "QR CODE", "STRAIGHT 25", "UPC-A", "UPC-E"};
    private static Map<String, Integer> codeTypes;

    private SymbologyData result;

    /** The engine's code type table, every type on when the engine starts. */
    public static synchronized Map<String, Integer> a() {
        if (codeTypes == null) {
            codeTypes = new LinkedHashMap<>();
            for (String name : CODE_TYPES) {
                codeTypes.put(name, 1);
            }
        }
        return codeTypes;
    }

    /** Scans a grey image of width x height bytes: 1 when a code was decoded (then see b()). */
    public int a(byte[] image, int width, int height) {
        result = null;
        Log.w("ImageScanner", "unlicensed engine: nothing decoded in " + width + "x" + height);
        return 0;
    }

    /** The result of the last scan. */
    public SymbologyData b() {
        return result;
    }

    public String getVersionName() {
        return "stand-in 1.0 (unlicensed)";
    }

    /** Stops the engine: its code type table starts afresh. */
    public void kill() {
        synchronized (ImageScanner.class) {
            codeTypes = null;
        }
    }
}
