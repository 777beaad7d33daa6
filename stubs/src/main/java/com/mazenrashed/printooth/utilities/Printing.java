package com.mazenrashed.printooth.utilities;

import android.device.DeviceFiles;

import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.data.printable.Printable;

import java.util.List;

/**
 * Stand-in for the Printooth library's printer connection: each print job's lines are appended to
 * bluetooth_printer.out in the device folder, headed by the paired printer's name.
 */
public class Printing {
    private final Printooth.BluetoothPrinter printer;
    private PrintingCallback callback;

    public Printing(Printooth.BluetoothPrinter printer) {
        this.printer = printer;
    }

    public void setPrintingCallback(PrintingCallback callback) {
        this.callback = callback;
    }

    public void print(List<Printable> printables) {
        if (callback != null) {
            callback.connectingWithPrinter();
        }
        if (printer == null) {
            if (callback != null) {
                callback.connectionFailed("no paired printer");
            }
            return;
        }
        StringBuilder job = new StringBuilder("== " + printer.getName() + "\n");
        for (Printable p : printables) {
            job.append(p.render());
        }
        DeviceFiles.append("bluetooth_printer.out", job.toString());
        if (callback != null) {
            callback.printingOrderSentSuccessfully();
        }
    }
}
