package com.quatevia.barcode;

import android.util.Log;

/**
 * Stand-in for the decoder library's licence manager (not the real one). The licence stays in
 * force: this stand-in never accepts an activation, so the engine stays unlicensed and decodes
 * nothing.
 */
public class LicenseMgr {

    public static boolean checkLocalSignature(String appKey, String deviceId, String activationCode,
                                              String digitalSignature, boolean online, String licFilePath) {
        Log.w("LicenseMgr", "activation refused: " + activationCode + " (" + licFilePath + ")");
        return false;
    }
}
