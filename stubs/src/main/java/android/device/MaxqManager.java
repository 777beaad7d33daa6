package android.device;

/**
 * Stand-in for the terminal's MAXQ security processor service (not the real one), only its
 * indicator LEDs: each change is appended to leds.out in the device folder (see DeviceFiles).
 */
public class MaxqManager {

    /** index 0..3, state 1 on, 0 off. */
    public int setIndicatorLED(int index, int state) {
        DeviceFiles.append("leds.out", "led " + index + (state != 0 ? " on" : " off"));
        return 0;
    }
}
