package android.device;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal's magnetic stripe reader (not the real one). Each line of magcard.in in
 * the device folder (see DeviceFiles) is one swipe, "TRACK1|TRACK2|TRACK3" (a missing track left
 * empty); a swipe is used up when read. A line with no track is a swipe that could not be read.
 */
public class MagManager {

    public int open() {
        return 0;
    }

    public int close() {
        return 0;
    }

    /** 0 when a card has been swiped; else, after the short wait of a poll, -1. */
    public int checkCard() {
        if (!DeviceFiles.lines("magcard.in").isEmpty()) {
            return 0;
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /**
     * Takes the swipe and writes each track as [status][length][data] (status 0 read, 1 absent);
     * returns the bytes written, or -1 when nothing was swiped or no track could be read.
     */
    public int getAllStripInfo(byte[] info) {
        String swipe = DeviceFiles.take("magcard.in");
        if (swipe == null || swipe.replace("|", "").trim().isEmpty()) {
            return -1;
        }
        String[] tracks = swipe.split("\\|", -1);
        int pos = 0;
        for (int i = 0; i < 3; i++) {
            byte[] data = (i < tracks.length ? tracks[i] : "").getBytes(StandardCharsets.US_ASCII);
            info[pos++] = (byte) (data.length == 0 ? 1 : 0);
            info[pos++] = (byte) data.length;
            System.arraycopy(data, 0, info, pos, data.length);
            pos += data.length;
        }
        return pos;
    }
}
