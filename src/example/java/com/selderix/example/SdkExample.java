package com.selderix.example;

import android.device.DeviceFiles;
import android.os.Bundle;
import android.os.SystemClock;

import com.selderix.sdk.beeper.BeeperImpl;
import com.selderix.sdk.insertcard.InsertCardHandlerImpl;
import com.selderix.sdk.install.InstallManagerImpl;
import com.selderix.sdk.install.listener.InstallApkListener;
import com.selderix.sdk.led.LEDDriverImpl;
import com.selderix.sdk.magcard.MagCardReaderImpl;
import com.selderix.sdk.magcard.listener.MagCardListener;
import com.selderix.sdk.rfcard.RFCardHandlerImpl;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.CardInfo;
import com.selderix.sdk.rfcard.utils.RFCardType;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example: drives the SDK's jobs on the device stand-ins of stubs/, with the files in
 * the folder named by -Ddevice.dir, and prints what comes back. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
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
        BeeperImpl.getInstance().startBeep(2, 300);
        BeeperImpl.getInstance().stopBeep();
        LEDDriverImpl.getInstance().turnOn(1);
        LEDDriverImpl.getInstance().turnOn(3);
        LEDDriverImpl.getInstance().turnOff(1);
        System.out.println("beeper.out: " + DeviceFiles.lines("beeper.out") + "\nleds.out: " + DeviceFiles.lines("leds.out"));

        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        MagCardListener mag = new MagCardListener() {
            public void onSuccess(Bundle card) { got.add(card); }
            public void onError(int error, String message) { got.add("error " + error); }
            public void onTimeout() { got.add("timeout"); }
        };
        cardFile("magcard.in", "B4000123456789010^DOE/JOHN^2512101000000000|4000123456789010=25121010000000000|");
        MagCardReaderImpl.getInstance().searchCard(10, mag);
        Bundle card = (Bundle) got.poll(5, TimeUnit.SECONDS);
        for (String key : new String[]{"TRACK1", "TRACK2", "TRACK3", "PAN", "EXPIRED_DATE", "SERVICE_CODE"}) {
            System.out.println("magcard " + key + " = " + card.getString(key));
        }
        MagCardReaderImpl.getInstance().searchCard(1, mag);
        SystemClock.sleep(1500); // nothing swiped in the next 1.5 s
        System.out.println("magcard, nothing swiped: " + got.poll(5, TimeUnit.SECONDS));
        MagCardReaderImpl.getInstance().stopSearch();

        RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();
        RFSearchListener search = new RFSearchListener() {
            public void onCardPass(int type, byte[] uid, CardInfo info) { got.add("type " + type + " uid " + cardHex(uid) + " sak " + info.SAK); }
            public void onFail(int error, String message) { got.add("fail " + error + " " + message); }
        };
        String m1 = "card 5A3C91E2 0400 08 A\nblock 4 4655454C2D434152442D303030303031\nblock 7 A0A1A2A3A4A5FF078069B0B1B2B3B4B5";
        String cpu = "card 04E1A2B3 0400 20 A 0578807002\nfile A0000000031010\nfile 01\nrecord 700A5A084000123456789010";
        cardFile("picc.in", m1 + "\n" + cpu);
        rf.searchCard(search);
        System.out.println("rf, two cards in the field: " + got.poll(5, TimeUnit.SECONDS));
        rf.stopSearch();
        got.clear(); // the search kept reporting them until stopped
        cardFile("picc.in", m1);
        rf.searchCard(search);
        System.out.println("rf, M1 card: " + got.poll(5, TimeUnit.SECONDS) + " (S50 = " + RFCardType.S50 + ")");
        byte[] block = new byte[16];
        System.out.println("rf authBlock 4 with key A: " + rf.authBlock(4, 0, BytesUtil.hexString2Bytes("A0A1A2A3A4A5"))
                + ", readBlock 4: " + rf.readBlock(4, block) + " " + new String(block)
                + ", writeBlock 5: " + rf.writeBlock(5, "PUMP 3 / 40.00 L".getBytes()));
        rf.m1_amount_init(6, 100);
        rf.increaseValue(6, 50);
        rf.m1_amount_transfer(6);
        rf.decreaseValue(6, 30);
        rf.m1_amount_transfer(6);
        rf.readBlock(5, block);
        System.out.println("rf block 5: " + new String(block) + ", value of block 6 (100 + 50 - 30): " + rf.m1_amount_read(6));
        rf.stopSearch();
        cardFile("picc.in", cpu);
        rf.searchCard(search);
        System.out.println("rf, CPU card: " + got.poll(5, TimeUnit.SECONDS) + " (PRO = " + RFCardType.PRO + ")");
        byte[] ats = new byte[64];
        int atsLength = rf.activate("PRO", ats);
        System.out.println("rf activate: " + cardHex(Arrays.copyOf(ats, atsLength))
                + "\nrf select AID: " + cardHex(rf.exchangeApdu(BytesUtil.hexString2Bytes("00A4040007A0000000031010")))
                + "\nrf read record 1 of SFI 1: " + cardHex(rf.exchangeApdu(BytesUtil.hexString2Bytes("00B2010C00")))
                + "\nrf select missing AID: " + cardHex(rf.exchangeApdu(BytesUtil.hexString2Bytes("00A4040007A0000000041010"))));
        rf.stopSearch();
        cardFile("picc.in", "card 00000001 5000 00 B\nfile 0001 3132303130313139383030313031");
        System.out.println("rf identity card init: " + rf.idcard_init() + ", select + read: "
                + cardHex(rf.exchangeApdu_idcard(BytesUtil.hexString2Bytes("00A40000020001"))) + " "
                + cardHex(rf.exchangeApdu_idcard(BytesUtil.hexString2Bytes("00B0000000"))));

        cardFile("icc.in", "card 0 3B6800000073C84013009000\nfile 0005 31323334\ncard 1 3B9F95801FC78031E073FE211B63");
        InsertCardHandlerImpl icc = InsertCardHandlerImpl.getInstance();
        byte[] atr = new byte[64];
        int atrLength = icc.powerUp((byte) 0, atr);
        System.out.println("icc powerUp slot 0: " + cardHex(Arrays.copyOf(atr, atrLength))
                + ", select 0005: " + cardHex(icc.exchangeApdu((byte) 0, BytesUtil.hexString2Bytes("00A40000020005")))
                + ", read binary: " + cardHex(icc.exchangeApdu((byte) 0, BytesUtil.hexString2Bytes("00B0000000")))
                + ", read record 1: " + cardHex(icc.exchangeApdu((byte) 0, BytesUtil.hexString2Bytes("00B2010400")))
                + "\nicc card in: " + icc.isCardIn() + ", PSAM in slot 1: " + icc.isPSAMCardExists((byte) 1)
                + ", in slot 2: " + icc.isPSAMCardExists((byte) 2) + ", powerDown: " + icc.powerDown((byte) 0)
                + ", SIM config: '" + icc.getSIMConfig() + "'");

        InstallApkListener install = new InstallApkListener() {
            public void onInstallFinished(String name, int code, String message) { got.add("installed " + name + " " + code + " " + message); }
            public void onUnInstallFinished(String name, int code, String message) { got.add("uninstalled " + name + " " + code + " " + message); }
        };
        File apk = DeviceFiles.file("station.apk");
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        InstallManagerImpl installer = InstallManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        installer.install(apk.getPath(), install);
        installer.install(DeviceFiles.file("icc.in").getPath(), install);
        installer.uninstall("com.example.mysql", install);
        installer.uninstall("com.example.mysql", install);
        for (int i = 0; i < 4; i++) {
            System.out.println("install: " + got.poll(5, TimeUnit.SECONDS));
        }
        System.out.println("install.out: " + DeviceFiles.lines("install.out"));
    }

    static void cardFile(String name, String text) throws Exception {
        Files.write(DeviceFiles.file(name).toPath(), (text + "\n").getBytes());
    }

    static String cardHex(byte[] b) {
        return Funs.bytesToHexString(b);
    }



    /** PIN pad: keys, encryption, MAC, DUKPT, PIN entry. */
    void pinPad() throws Exception {
    }



    /** Inner scanner dialog and view, decode engine, licence helper. */
    void scanner() throws Exception {
    }



    /** EMV kernel, key-exchange tokens, JNI kernels. */
    void emv() throws Exception {
    }
}
