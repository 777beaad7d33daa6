/*
 * Checks that LEDDriverImpl takes LED numbers 1 to 4 but writes them to leds.out as 0 to 3, which
 * DeviceFiles reads from the folder named by "device.dir".
 */
package com.selderix.sdk.led;

import static org.junit.Assert.assertEquals;

import android.device.DeviceFiles;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LEDDriverImplTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void turnsLedsOneToFourOnAndOff() throws Exception {
        System.setProperty("device.dir", dir.getRoot().getPath());
        LEDDriverImpl leds = LEDDriverImpl.getInstance();
        leds.turnOn(1);
        leds.turnOff(4);
        // Numbers 0 and 5 fall outside 1 to 4, so the expected file holds only the first two
        // lines.
        leds.turnOn(0);
        leds.turnOn(5);
        assertEquals(Arrays.asList("led 0 on", "led 3 off"), DeviceFiles.lines("leds.out"));
    }
}
