package com.selderix.sdk.utils;

public class SystemProperties {

    /** The system property, or def when it is unset or cannot be read; never null. */
    public static String getSystemProperty(String key, String def) {
        String value = null;
        try {
            value = android.os.SystemProperties.get(key, def);
        } catch (Throwable e) {
            value = def;
        }
        return value == null ? "" : value;
    }
}
