package com.selderix.sdk.install.listener;

/** What InstallManagerImpl reports when an install or uninstall ends: the package, its return code and text. */
public interface InstallApkListener {
    void onInstallFinished(String packageName, int returnCode, String message);

    void onUnInstallFinished(String packageName, int returnCode, String message);
}
