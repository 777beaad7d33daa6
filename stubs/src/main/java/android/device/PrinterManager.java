package android.device;

import android.graphics.Bitmap;

/**
 * Stand-in for the terminal's built-in thermal printer (not the real firmware): a page is composed
 * line by line and printPage appends it to printer.out in the device folder (see DeviceFiles);
 * images are noted by their size. The printer's state is the number on the first line of
 * printer.in (0 or no file: ready; anything else, e.g. -1 for no paper, refuses to print).
 */
public class PrinterManager {
    private final StringBuilder page = new StringBuilder();
    private boolean open;
    private int gray;

    public void open() {
        open = true;
        page.setLength(0);
    }

    public void close() {
        open = false;
    }

    public int getStatus() {
        String first = DeviceFiles.lines("printer.in").stream().findFirst().orElse("0").trim();
        return first.isEmpty() ? 0 : Integer.parseInt(first);
    }

    public void setGrayLevel(int level) {
        gray = level;
    }

    public void drawText(String text, boolean bold) {
        page.append(bold ? "**" + text + "**" : text).append('\n');
    }

    public void drawBitmap(Bitmap bitmap) {
        page.append("[image ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
    }

    public void feed(int lines) {
        for (int i = 0; i < lines; i++) {
            page.append('\n');
        }
    }

    public int printPage() {
        if (!open) {
            return -2;
        }
        int status = getStatus();
        if (status != 0) {
            return status;
        }
        DeviceFiles.append("printer.out", "== gray " + gray + "\n" + page);
        page.setLength(0);
        return 0;
    }
}
