package com.selderix.i9000s.api.emv;

import android.util.Log;

/**
 * The EMV kernels' log (also used by the JNI kernels' static initialisers).
 */
public class LOG {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
