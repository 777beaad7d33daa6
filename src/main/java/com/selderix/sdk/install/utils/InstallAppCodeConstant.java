package com.selderix.sdk.install.utils;

/** Texts for the return codes of a package install (Android's PackageManager INSTALL_* codes). */
public class InstallAppCodeConstant {

    public static String returnRspMsg(int code) {
        switch (code) {
            case 1: return "Install successfully";
            case -1: return "Install failed: package already installed";
            case -2: return "Install failed: invalid APK";
            case -3: return "Install failed: invalid APK path";
            case -4: return "Install failed: insufficient storage";
            case -5: return "Install failed: duplicate package";
            case -7: return "Install failed: update incompatible with the installed package";
            case -12: return "Install failed: the device's Android is older than the APK needs";
            case -16: return "Install failed: CPU ABI incompatible";
            case -22: return "Install failed: verification failure";
            case -25: return "Install failed: version downgrade";
            case -100: return "Install failed: not an APK";
            case -101: return "Install failed: bad manifest";
            case -103: return "Install failed: no certificates";
            case -104: return "Install failed: inconsistent certificates";
            case -110: return "Install failed: internal error";
            default: return "Install failed: code " + code;
        }
    }
}
