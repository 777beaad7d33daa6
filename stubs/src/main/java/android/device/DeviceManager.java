package android.device;

/**
 * Stand-in for the terminal's device manager firmware service (not the real one), with only the
 * members the SDK calls. The terminal's settings are read from device.in in the device folder
 * (see DeviceFiles), one "name=value" a line; the device id is the one named device_id.
 */
public class DeviceManager {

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
