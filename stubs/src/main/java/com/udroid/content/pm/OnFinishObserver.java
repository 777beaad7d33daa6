package com.udroid.content.pm;

/** Stand-in for the terminal maker's install callback of Android 6 and older (not the real one). */
public interface OnFinishObserver {

    void packageInstalled(String packageName, int returnCode);

    void packageDeleted(String packageName, int returnCode);
}
