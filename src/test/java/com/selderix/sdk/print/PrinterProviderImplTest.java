/*
 * Prints a receipt with a bold line and a QR code through PrinterProviderImpl and reads the result
 * from printer.out in the device folder. A "-1" queued in printer.in makes startPrint fail, and
 * then nothing is printed.
 */
package com.selderix.sdk.print;

import android.device.DeviceFiles;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrinterProviderImplTest {
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * Runs initPrint, addText, addQrCode, startPrint and close in that order and returns
     * startPrint's result.
     */
    private int imprimir() {
        PrinterProviderImpl printer = PrinterProviderImpl.getInstance(RuntimeEnvironment.getApplication());
        printer.initPrint();
        Bundle negrita = new Bundle();
        negrita.putBoolean("fontBold", true);
        printer.addText(negrita, "TOTAL $ 470.00");
        Bundle qr = new Bundle();
        qr.putInt("expectedHeight", 200);
        printer.addQrCode(qr, "t0101000005001");
        int ret = printer.startPrint();
        printer.close();
        return ret;
    }

    @Test
    public void imprimeElTicketEnLaImpresoraIntegrada() {
        System.setProperty("device.dir", carpeta.getRoot().getPath());
        assertEquals(0, imprimir());
        String papel = String.join("\n", DeviceFiles.lines("printer.out"));
        // Bold text is expected wrapped in "**", and the QR code as an image line sized 200x200
        // from expectedHeight.
        assertTrue(papel, papel.contains("**TOTAL $ 470.00**\n[image 200x200]"));
    }

    @Test
    public void sinPapelNoImprime() {
        System.setProperty("device.dir", carpeta.getRoot().getPath());
        DeviceFiles.append("printer.in", "-1");
        assertEquals(-1, imprimir());
        assertTrue(DeviceFiles.lines("printer.out").isEmpty());
    }
}
