package android.device;

import android.app.ActivityThread;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the terminal's device manager firmware service (not the real one), with only the
 * members the SDK calls. The terminal's settings are read from device.in in the device folder
 * (see DeviceFiles), one "name=value" a line; the device id is the one named device_id.
 */
public class DeviceManager {
    /** Packages installed through the stand-in, for its life; each install and uninstall goes to install.out. */
    private static final Set<String> INSTALLED = new HashSet<>();

    /** Reads the APK's package; the observer gets 1 (installed), -3 (no such file) or -2 (not an APK). */
    public void installApplication(String path, boolean flag, IPackageInstallObserver observer) {
        boolean exists = path != null && new File(path).isFile();
        PackageInfo info = exists
                ? ActivityThread.currentApplication().getPackageManager().getPackageArchiveInfo(path, 0) : null;
        int code = info != null ? 1 : exists ? -2 : -3;
        String name = info != null ? info.packageName : path;
        if (code == 1) {
            synchronized (INSTALLED) {
                INSTALLED.add(name);
            }
            DeviceFiles.append("install.out", "installed " + name + " from " + path);
        }
        try {
            observer.packageInstalled(name, code);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The observer gets 1 (uninstalled) or -1 (not installed). */
    public void uninstallApplication(String packageName, boolean flag, IPackageDeleteObserver observer) {
        boolean removed;
        synchronized (INSTALLED) {
            removed = INSTALLED.remove(packageName);
        }
        if (removed) {
            DeviceFiles.append("install.out", "uninstalled " + packageName);
        }
        try {
            observer.packageDeleted(packageName, removed ? 1 : -1);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDeviceId() {
        return getSettingProperty("device_id");
    }

    /** The setting's value; "" when device.in does not name it. */
    public String getSettingProperty(String name) {
        for (String line : DeviceFiles.lines("device.in")) {
            if (line.startsWith(name + "=")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }
}
