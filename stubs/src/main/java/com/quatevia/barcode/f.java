package com.quatevia.barcode;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for the decoder library's licence data store (not the real one): the licence file
 * (first line the activation code, second the digital signature) lies in a folder that setPath
 * chooses. New release codes come from the terminal's licence service, which is absent here, and
 * LicenseMgr never accepts them: the engine stays unlicensed.
 */
public class f {
    /** Hands over an activation code and its digital signature. */
    public interface a {
        void a(String activationCode, String digitalSignature);
    }

    private static String folder = new File(Environment.getExternalStorageDirectory(), "decodeEngine").getPath();
    private static String[] authCodes = new String[0];
    private static String[] licData = new String[0];

    /** Full path of the licence file. */
    public static String a() {
        return new File(folder, "lic.data").getPath();
    }

    /** Sets the licence file's folder. */
    public static void a(String path) {
        folder = path;
    }

    public static void a(String[] data) {
        licData = data;
    }

    /** New release codes: none without the terminal's licence service. */
    public static boolean a(Context context, a callback) {
        return false;
    }

    /** Applies the new release codes: LicenseMgr refuses them. */
    public static boolean b(Context context) {
        return LicenseMgr.checkLocalSignature(d(context), c(context), String.join("|", authCodes),
                String.join("|", licData), true, a());
    }

    /** Hands the stored activation code and signature to the callback; false when there are none. */
    public static boolean b(Context context, a callback) {
        try {
            List<String> lines = Files.readAllLines(new File(a()).toPath());
            if (lines.size() >= 2) {
                callback.a(lines.get(0), lines.get(1));
                return true;
            }
        } catch (Exception e) {
            // no licence file
        }
        return false;
    }

    public static void b(String code) {
        authCodes = new String[]{code};
    }

    public static void b(String[] codes) {
        authCodes = codes;
    }

    /** The device's serial number. */
    public static String c(Context context) {
        return Build.SERIAL;
    }

    /** The application's key: its package name. */
    public static String d(Context context) {
        return context.getPackageName();
    }
}
