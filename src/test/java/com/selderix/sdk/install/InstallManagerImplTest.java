/*
 * Tests installing and uninstalling through InstallManagerImpl, recording each listener callback
 * as a line in events. The first test uses the singleton on a built resource package and expects a
 * second uninstall of the same package to fail. The second sets SDK_INT to 23, builds its own
 * instance and replaces its am with an ApplicationManager that waits inside each call. That way
 * results that arrive before install or uninstall returns must still reach the listener. await
 * polls the list because callbacks may come from other threads.
 */
package com.selderix.sdk.install;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import com.selderix.sdk.install.listener.InstallApkListener;
import com.udroid.content.pm.ApplicationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallManagerImplTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Synchronized because callbacks may add lines from another thread while await reads the size.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final InstallApkListener listener = new InstallApkListener() {
        public void onInstallFinished(String name, int code, String message) {
            events.add("install " + name + " " + code + " " + message);
        }

        public void onUnInstallFinished(String name, int code, String message) {
            events.add("uninstall " + name + " " + code + " " + message);
        }
    };
    private InstallManagerImpl installer;

    @Before
    public void setUp() {
        System.setProperty("device.dir", dir.getRoot().getPath());
        installer = InstallManagerImpl.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void installsAndUninstallsAnApk() throws Exception {
        // A relative path, so the working directory must be the module root; the package it holds
        // is the one uninstalled next.
        installer.install(new File("target/resources.ap_").getAbsolutePath(), listener);
        installer.uninstall("com.example.mysql", listener);
        installer.uninstall("com.example.mysql", listener);
        assertEquals(Arrays.asList("install com.example.mysql 1 Install successfully",
                "uninstall com.example.mysql 1 Uninstall successfully",
                "uninstall com.example.mysql -1 Uninstall failed"), events);
    }

    @Test
    public void android6InstallerThatEndsAtOnceIsHeard() throws Exception {
        // Makes code that checks SDK_INT see Android 6.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        InstallManagerImpl old = new InstallManagerImpl(RuntimeEnvironment.getApplication());
        old.am = new ApplicationManager(RuntimeEnvironment.getApplication()) { // ends before the call returns
            public void installPackage(Context context, String path, int flags) {
                super.installPackage(context, path, flags);
                // await(0) still sleeps once, for 100 ms, because the loop always runs its first
                // pass.
                await(0);
            }

            public void deletePackage(String packageName, int flags) {
                super.deletePackage(packageName, flags);
                await(0);
            }
        };
        String apk = dir.getRoot().getPath() + "/none.apk";
        old.install(apk, listener);
        await(1);
        old.uninstall("com.example.none", listener);
        await(2);
        // The -3 code and "invalid APK path" come from none.apk not existing in the temp folder.
        assertEquals(Arrays.asList("install " + apk + " -3 Install failed: invalid APK path",
                "uninstall com.example.none -1 Uninstall failed"), events);
    }

    /** Sleeps a tenth of a second, and on until that many events came (up to 5 s). */
    private void await(int count) {
        // The i == 0 test forces one pass; after that up to 50 passes of 100 ms, 5 seconds in all,
        // stopping once count events are in.
        for (int i = 0; i == 0 || i < 50 && events.size() < count; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
