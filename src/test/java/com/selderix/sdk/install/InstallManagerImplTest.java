package com.selderix.sdk.install;

import static org.junit.Assert.assertEquals;

import com.selderix.sdk.install.listener.InstallApkListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallManagerImplTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();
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
        installer.install(new File("target/resources.ap_").getAbsolutePath(), listener);
        installer.uninstall("com.example.mysql", listener);
        installer.uninstall("com.example.mysql", listener);
        assertEquals(Arrays.asList("install com.example.mysql 1 Install successfully",
                "uninstall com.example.mysql 1 Uninstall successfully",
                "uninstall com.example.mysql -1 Uninstall failed"), events);
    }
}
