package android.device;

/**
 * Stand-in for the terminal's secure element / PIN pad firmware service (not the real one): the
 * beeper's sounds are appended to beeper.out in the device folder (see DeviceFiles).
 */
public class SEManager {

    public int setBeeper(int count, int volume, int durationMs) {
        DeviceFiles.append("beeper.out", count == 0 && durationMs == 0 ? "beep stop"
                : "beep count=" + count + " volume=" + volume + " ms=" + durationMs);
        return 0;
    }
}
