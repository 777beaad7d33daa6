package android.device;

import java.util.List;

/**
 * Stand-in for the terminal's key store firmware (not the real one): its storage area is kept in
 * keymaster.keys in the device folder (see DeviceFiles), one written block a line as
 * "offset hex", so that what is written persists; a read sees the later blocks over the earlier.
 */
public class KeyMaster {

    private static boolean opened;

    public static int init() {
        opened = true;
        return 0;
    }

    public static int release() {
        opened = false;
        return 0;
    }

    /** Fills buf with the area from offset on (0 where nothing was written); -1 when not opened. */
    public static int readKey(int offset, byte[] buf) {
        if (!opened) {
            return -1;
        }
        java.util.Arrays.fill(buf, (byte) 0);
        List<String> blocks = DeviceFiles.lines("keymaster.keys");
        for (String line : blocks) {
            String[] parts = line.trim().split(" ");
            int start = Integer.parseInt(parts[0]);
            for (int i = 0; i + 1 < parts[1].length(); i += 2) {
                int at = start + i / 2 - offset;
                if (at >= 0 && at < buf.length) {
                    buf[at] = (byte) Integer.parseInt(parts[1].substring(i, i + 2), 16);
                }
            }
        }
        return 0;
    }

    /** Writes the first len bytes of data at offset; -1 when not opened. */
    public static int writeKey(int offset, byte[] data, int len) {
        if (!opened) {
            return -1;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < len; i++) {
            hex.append(String.format("%02X", data[i]));
        }
        DeviceFiles.append("keymaster.keys", offset + " " + hex);
        return 0;
    }
}
