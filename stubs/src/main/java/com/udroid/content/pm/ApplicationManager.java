package com.udroid.content.pm;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.device.DeviceManager;

/**
 * Stand-in for the terminal maker's package installer of Android 6 and older (not the real one):
 * it installs and deletes through the DeviceManager stand-in, in the background like the real one,
 * and reports to the observer set by setOnInstalledPackaged.
 */
public class ApplicationManager {
    private volatile OnFinishObserver observer;

    public ApplicationManager(Context context) {
    }

    public void setOnInstalledPackaged(OnFinishObserver observer) {
        this.observer = observer;
    }

    public void installPackage(Context context, String path, int flags) {
        new Thread(() -> new DeviceManager().installApplication(path, false, new IPackageInstallObserver.Stub() {
            @Override
            public void packageInstalled(String packageName, int returnCode) {
                if (observer != null) {
                    observer.packageInstalled(packageName, returnCode);
                }
            }
        })).start();
    }

    public void deletePackage(String packageName, int flags) {
        new Thread(() -> new DeviceManager().uninstallApplication(packageName, false, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String name, int returnCode) {
                if (observer != null) {
                    observer.packageDeleted(name, returnCode);
                }
            }
        })).start();
    }
}
