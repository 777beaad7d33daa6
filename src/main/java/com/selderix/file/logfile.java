package com.selderix.file;

import android.util.Log;

/**
 * The SDK's log: every module writes its trace lines through here.
 */
public class logfile {
    private static final String TAG = "selderix_sdk";

    public static void printLog(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * Masks a card number for the log: the first six and the last four digits stay.
     */
    public static String getPan(String pan) {
        if (pan == null || pan.length() <= 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }
}
