package com.selderix.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's example: drives the SDK's jobs on the device stand-ins of stubs/, with the files in
 * the folder named by -Ddevice.dir, and prints what comes back. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SdkExample {

    @Test
    public void run() throws Exception {
        System.out.println("device.dir = " + System.getProperty("device.dir"));
        cardsAndOutputs();
        pinPad();
        scanner();
        emv();
    }

    /** Beeper, LEDs, magnetic / RF / IC cards, APK install. */
    void cardsAndOutputs() throws Exception {
    }



    /** PIN pad: keys, encryption, MAC, DUKPT, PIN entry. */
    void pinPad() throws Exception {
    }



    /** Inner scanner dialog and view, decode engine, licence helper. */
    void scanner() throws Exception {
        ScannerExample.run();
    }



    /** EMV kernel, key-exchange tokens, JNI kernels. */
    void emv() throws Exception {
    }
}
