package com.mazenrashed.printooth;

import android.device.DeviceFiles;

import com.mazenrashed.printooth.utilities.Printing;

import java.util.List;

/**
 * Stand-in for the Printooth Bluetooth printer library (not served by a registry): the paired
 * printer is kept in printooth.paired in the device folder (see android.device.DeviceFiles), so the
 * pairing outlives the app like the real library's; its printer writes what it prints to
 * bluetooth_printer.out there.
 */
public class Printooth {
    public static final Printooth INSTANCE = new Printooth();
    private static final String PAIRED = "printooth.paired";

    public boolean hasPairedPrinter() {
        return getPairedPrinter() != null;
    }

    public BluetoothPrinter getPairedPrinter() {
        List<String> lines = DeviceFiles.lines(PAIRED);
        return lines.isEmpty() || lines.get(0).isEmpty() ? null : BluetoothPrinter.parse(lines.get(0));
    }

    public void setPrinter(String name, String address) {
        DeviceFiles.file(PAIRED).delete();
        DeviceFiles.append(PAIRED, name + "|" + address);
    }

    public void removeCurrentPrinter() {
        DeviceFiles.file(PAIRED).delete();
    }

    public Printing printer() {
        return new Printing(getPairedPrinter());
    }

    /** A Bluetooth printer found by a scan: "name|address". */
    public static class BluetoothPrinter {
        private final String name;
        private final String address;

        public BluetoothPrinter(String name, String address) {
            this.name = name;
            this.address = address;
        }

        static BluetoothPrinter parse(String line) {
            String[] p = line.split("\\|", 2);
            return new BluetoothPrinter(p[0], p.length > 1 ? p[1] : "");
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }
}
