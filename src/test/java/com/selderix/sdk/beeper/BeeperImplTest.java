/*
 * Checks that the beeper singleton writes its start and stop commands as lines to beeper.out under
 * device.dir. startBeep with count 3 and 200 ms is expected to log volume 255, a value the call
 * does not pass.
 */
package com.selderix.sdk.beeper;

import static org.junit.Assert.assertEquals;

import android.device.DeviceFiles;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeeperImplTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void beepsAndStops() {
        // Set before the beeper is used, so beeper.out is written in the temp folder.
        System.setProperty("device.dir", dir.getRoot().getPath());
        BeeperImpl.getInstance().startBeep(3, 200);
        BeeperImpl.getInstance().stopBeep();
        assertEquals(Arrays.asList("beep count=3 volume=255 ms=200", "beep stop"), DeviceFiles.lines("beeper.out"));
    }
}
