/*
 * This is a Robolectric test class with a single test method. It runs the SDK parts in a fixed
 * order: beeper and LEDs, then cards and the installer, then the printer, the PIN pad, the scanner
 * and EMV. Each part prints return values, and several also print the device folder's .out files.
 * inputFile writes the example's input only where the folder holds none, so the user's own input
 * files take its place. Card and installer callbacks go into one shared blocking queue and are
 * read with five-second polls, so a missing callback prints null instead of hanging.
 */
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
import com.selderix.sdk.print.PrinterProviderImpl;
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
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SdkExample {

    /**
     * An exception in any part ends the test at that point, and the parts after it do not run.
     */
    @Test
    public void run() throws Exception {
        System.out.println("device.dir = " + System.getProperty("device.dir"));
        cardsAndOutputs();
        printer();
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
        // beeper.out and leds.out are read after the calls, so they show the two beep arguments
        // and the on and off sequence of LEDs 1 and 3.
        System.out.println("beeper.out: " + DeviceFiles.lines("beeper.out") + "\nleds.out: " + DeviceFiles.lines("leds.out"));

        // One queue is shared by the magnetic, RF and install callbacks, so anything left over
        // from one part would be read by the next poll.
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        MagCardListener mag = new MagCardListener() {
            public void onSuccess(Bundle card) { got.add(card); }
            public void onError(int error, String message) { got.add("error " + error); }
            public void onTimeout() { got.add("timeout"); }
        };
        inputFile("magcard.in", "B4000123456789010^DOE/JOHN^2512101000000000|4000123456789010=25121010000000000|");
        MagCardReaderImpl.getInstance().searchCard(10, mag);
        // The cast expects the Bundle from onSuccess. If the first callback is an error or
        // timeout, its String causes a ClassCastException; if no callback comes within 5 s, card
        // is null and the loop below throws.
        Bundle card = (Bundle) got.poll(5, TimeUnit.SECONDS);
        for (String key : new String[]{"TRACK1", "TRACK2", "TRACK3", "PAN", "EXPIRED_DATE", "SERVICE_CODE"}) {
            System.out.println("magcard " + key + " = " + card.getString(key));
        }
        // This search lasts 1 s. The 1.5 s sleep outlasts it, so the poll that follows waits for
        // the timeout callback.
        MagCardReaderImpl.getInstance().searchCard(1, mag);
        SystemClock.sleep(1500); // nothing swiped in the next 1.5 s
        System.out.println("magcard, nothing swiped: " + got.poll(5, TimeUnit.SECONDS));
        MagCardReaderImpl.getInstance().stopSearch();

        RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();
        RFSearchListener search = new RFSearchListener() {
            public void onCardPass(int type, byte[] uid, CardInfo info) { got.add("type " + type + " uid " + cardHex(uid) + " sak " + info.SAK); }
            public void onFail(int error, String message) { got.add("fail " + error + " " + message); }
        };
        // These are two card descriptions in picc.in's form: a card line, then that card's blocks,
        // or its files and records.
        String m1 = "card 5A3C91E2 0400 08 A\nblock 4 4655454C2D434152442D303030303031\nblock 7 A0A1A2A3A4A5FF078069B0B1B2B3B4B5";
        String cpu = "card 04E1A2B3 0400 20 A 0578807002\nfile A0000000031010\nfile 01\nrecord 700A5A084000123456789010";
        // the user's cards stay in the field for all of this part; else the example's come and go
        boolean ownCards = inputFile("picc.in", m1 + "\n" + cpu);
        rf.searchCard(search);
        System.out.println("rf, " + (ownCards ? "two cards" : "the user's cards") + " in the field: " + got.poll(5, TimeUnit.SECONDS));
        rf.stopSearch();
        Thread.sleep(300); // the search thread ends its last poll
        got.clear(); // the search kept reporting them until stopped
        // Only the M1 card stays in the field, so the next search reports that one card.
        field(ownCards, m1);
        rf.searchCard(search);
        System.out.println("rf, M1 card: " + got.poll(5, TimeUnit.SECONDS) + " (S50 = " + RFCardType.S50 + ")");
        byte[] block = new byte[16];
        // Key type 0 with the six bytes that begin block 7 in m1. Concatenation order runs
        // authBlock, then readBlock, then prints the block, then writeBlock.
        System.out.println("rf authBlock 4 with key A: " + rf.authBlock(4, 0, BytesUtil.hexString2Bytes("A0A1A2A3A4A5"))
                + ", readBlock 4: " + rf.readBlock(4, block) + " " + new String(block)
                + ", writeBlock 5: " + rf.writeBlock(5, "PUMP 3 / 40.00 L".getBytes()));
        // Block 6 is set to 100, then raised by 50 and lowered by 30, with m1_amount_transfer(6)
        // after each change.
        rf.m1_amount_init(6, 100);
        rf.increaseValue(6, 50);
        rf.m1_amount_transfer(6);
        rf.decreaseValue(6, 30);
        rf.m1_amount_transfer(6);
        // This reads back what writeBlock 5 stored: "PUMP 3 / 40.00 L" is exactly 16 bytes, one
        // block.
        rf.readBlock(5, block);
        System.out.println("rf block 5: " + new String(block) + ", value of block 6 (100 + 50 - 30): " + rf.m1_amount_read(6));
        rf.stopSearch();
        field(ownCards, cpu);
        rf.searchCard(search);
        System.out.println("rf, CPU card: " + got.poll(5, TimeUnit.SECONDS) + " (PRO = " + RFCardType.PRO + ")");
        byte[] ats = new byte[64];
        // activate fills up to 64 bytes of ats and returns the length, and copyOf trims the buffer
        // to that length.
        int atsLength = rf.activate("PRO", ats);
        // Each APDU is an ISO 7816 command in hex. The first SELECT names the AID in cpu's file
        // line, and the last names an AID that none of cpu's lines list.
        System.out.println("rf activate: " + cardHex(Arrays.copyOf(ats, atsLength))
                + "\nrf select AID: " + cardHex(rf.exchangeApdu(BytesUtil.hexString2Bytes("00A4040007A0000000031010")))
                + "\nrf read record 1 of SFI 1: " + cardHex(rf.exchangeApdu(BytesUtil.hexString2Bytes("00B2010C00")))
                + "\nrf select missing AID: " + cardHex(rf.exchangeApdu(BytesUtil.hexString2Bytes("00A4040007A0000000041010"))));
        rf.stopSearch();
        // Only an identity card stays in the field. Its single file line has the ID 0001 that the
        // SELECT below names.
        field(ownCards, "card 00000001 5000 00 B\nfile 0001 3132303130313139383030313031");
        System.out.println("rf identity card init: " + rf.idcard_init() + ", select + read: "
                + cardHex(rf.exchangeApdu_idcard(BytesUtil.hexString2Bytes("00A40000020001"))) + " "
                + cardHex(rf.exchangeApdu_idcard(BytesUtil.hexString2Bytes("00B0000000"))));
        field(ownCards, ""); // the example takes its cards away

        // icc.in describes cards for slots 0 and 1 only. This makes the PSAM check on slot 2 the
        // case with no card, and only slot 0's card has file 0005.
        inputFile("icc.in", "card 0 3B6800000073C84013009000\nfile 0005 31323334\ncard 1 3B9F95801FC78031E073FE211B63");
        InsertCardHandlerImpl icc = InsertCardHandlerImpl.getInstance();
        byte[] atr = new byte[64];
        // powerUp writes the ATR into atr and returns its length, which trims the printed bytes.
        int atrLength = icc.powerUp((byte) 0, atr);
        // Calls run left to right, so the SELECT comes before the reads, and powerDown comes after
        // isCardIn and the PSAM checks.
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
        // The app's packaged resources, target/resources.ap_, are copied as station.apk. The
        // second install passes icc.in, a text file, as the package path.
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        InstallManagerImpl installer = InstallManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        installer.install(apk.getPath(), install);
        installer.install(DeviceFiles.file("icc.in").getPath(), install);
        // The same package is uninstalled twice, so the second call runs when it has already been
        // removed.
        installer.uninstall("com.example.mysql", install);
        installer.uninstall("com.example.mysql", install);
        // There are four polls, one for each install or uninstall call above.
        for (int i = 0; i < 4; i++) {
            System.out.println("install: " + got.poll(5, TimeUnit.SECONDS));
        }
        System.out.println("install.out: " + DeviceFiles.lines("install.out"));
    }

    /** Writes the example's input where the device folder holds none (no file, or one used up); true when written. */
    static boolean inputFile(String name, String text) throws Exception {
        boolean none = DeviceFiles.lines(name).isEmpty();
        if (none) {
            // The newline makes the last line of text end like the lines before it.
            Files.write(DeviceFiles.file(name).toPath(), (text + "\n").getBytes());
        }
        return none;
    }

    /** The example's cards in the RF field, unless the user's are there. */
    static void field(boolean ownCards, String cards) throws Exception {
        if (ownCards) {
            // An empty cards string writes an empty picc.in, which leaves no card in the field;
            // any other string is written with a closing newline.
            Files.write(DeviceFiles.file("picc.in").toPath(), (cards.isEmpty() ? "" : cards + "\n").getBytes());
        }
    }

    static String cardHex(byte[] b) {
        return Funs.bytesToHexString(b);
    }

    /** Built-in printer: text, a barcode, a QR code and an image on one page, in the state of printer.in. */
    void printer() throws Exception {
        // The status legend printed below reads state 0 as ready.
        inputFile("printer.in", "0");
        PrinterProviderImpl printer = PrinterProviderImpl.getInstance(RuntimeEnvironment.getApplication());
        // initPrint runs before the gray level and the page content are added, and close runs only
        // after startPrint.
        printer.initPrint();
        System.out.println("printer state: " + printer.getStatus() + " (0 ready, -1 no paper)");
        printer.setGray(2);
        Bundle bold = new Bundle();
        bold.putBoolean("fontBold", true);
        // The same bold Bundle is reused for both bold lines; the other lines get a new empty
        // Bundle each.
        printer.addText(bold, "ESTACION CENTRO");
        printer.addText(new Bundle(), "Magna 20.000 L x 23.50");
        printer.addBlackLine();
        printer.addText(bold, "TOTAL $ 470.00");
        printer.addBarCode(new Bundle(), "000120002700345");
        printer.addQrCode(new Bundle(), "t00100000500158");
        // The image path is relative to the working directory, so the example must run from the
        // project root.
        printer.addImage(new Bundle(), Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/glogo.png")));
        printer.feedLine(2);
        System.out.println("printer startPrint: " + printer.startPrint());
        printer.close();
        System.out.println("printer.out: " + DeviceFiles.lines("printer.out"));
    }



    /** PIN pad: keys, encryption, MAC, DUKPT, PIN entry. */
    void pinPad() throws Exception {
        // the keys pressed, for four PIN entries and one left unfinished (a time-out)
        inputFile("pinpad.in", String.join("\n",
                "1", "2", "3", "4", "enter", "9", "8", "7", "6", "enter", "4", "3", "2", "1", "enter", "5", "cancel", "5", "5"));
        com.selderix.sdk.pinpad.PinPadProviderImpl pp = com.selderix.sdk.pinpad.PinPadProviderImpl.getInstance();
        java.util.function.Function<String, byte[]> h = com.selderix.sdk.utils.BytesUtil::hexString2Bytes;
        java.util.function.Function<byte[], String> x = com.selderix.sdk.utils.BytesUtil::bytes2HexString;
        // keys (3DES): TEK 00112233445566778899AABBCCDDEEFF, main key 89ABCDEF01234567FEDCBA9876543210,
        // PIN key 5E6F7A8B9C0D1E2F3A4B5C6D7E8F9011, data key C1D0F8FB4958670DBA40AB1F3752EF0D, MAC key
        // 0123456789ABCDEFFEDCBA9876543210 in a TR-31 block; each encrypted under the key above it.
        pp.setKeyAlgorithm(0);
        // Each load passes the key and a four-byte check value, in the order TEK, encrypted main
        // key, plain main key, then work keys, as the comment above describes. The setKeyAlgorithm
        // value (0, 1 or 2) picks the family, printed as 3DES, SM4 and AES.
        System.out.println("loadTEK: " + pp.loadTEK(1, h.apply("00112233445566778899AABBCCDDEEFF"), h.apply("FB097599")));
        System.out.println("loadEncryptMainKey: " + pp.loadEncryptMainKey(1, 2, h.apply("CDA7E1762F318921691C586546C2CBE1"), h.apply("AD7614FE")));
        System.out.println("loadMainKey: " + pp.loadMainKey(3, h.apply("89ABCDEF01234567FEDCBA9876543210"), h.apply("AD7614FE")));
        System.out.println("loadWorkKey PIN: " + pp.loadWorkKey(2, 2, 2, h.apply("90C8A02700035667576C119CA9F4CCE7"), h.apply("B2C693B4")));
        System.out.println("loadWorkKey data: " + pp.loadWorkKey(3, 2, 3, h.apply("6A6B1822717E1DB0D956991B46B74B85"), h.apply("2DAF031D")));
        // loadWorkKey runs before getLastErrorCode, so the error printed is the one from this
        // rejected load.
        System.out.println("loadWorkKey, wrong check value: " + pp.loadWorkKey(3, 2, 4, h.apply("6A6B1822717E1DB0D956991B46B74B85"), h.apply("00000000"))
                + ", last error " + pp.getLastErrorCode());
        android.os.Bundle tr31 = new android.os.Bundle();
        tr31.putInt("mKeyNo", 2);
        tr31.putInt("sKeyNo", 1);
        tr31.putString("keyBlock", "C0072M3TC00N000016431AE383AAC863F6AB8EE48A444BF0176755AA1FAF24DC0E1431EC");
        System.out.println("downloadKeyTR31 MAC key: " + pp.downloadKeyTR31(0, 1, tr31));
        // Data key 4 is the one whose load used a wrong check value, so this check shows whether
        // it was stored.
        System.out.println("isKeyExist main 2 / PIN 2 / data 4: " + pp.isKeyExist(0, 2) + " / " + pp.isKeyExist(2, 2) + " / " + pp.isKeyExist(3, 4));
        // A 512-byte buffer holds a modulus of up to 4096 bits, and copyOf trims it to
        // modulusLen[0].
        byte[] modulus = new byte[512];
        int[] modulusLen = new int[1], exponent = new int[1];
        System.out.println("getRSAPublicKeyModel (the terminal's key, rsa_key.pem): " + pp.getRSAPublicKeyModel(modulus, modulusLen, exponent)
                + ", " + modulusLen[0] + " bytes, exponent " + exponent[0] + ", modulus " + x.apply(java.util.Arrays.copyOf(modulus, modulusLen[0])));
        // Left-to-right order deletes key 3 first, so isKeyExist and the error code reflect the
        // delete.
        System.out.println("deleteKey main 3: " + pp.deleteKey(0, 3) + ", then isKeyExist: " + pp.isKeyExist(0, 3) + ", last error " + pp.getLastErrorCode());
        pp.setKeyAlgorithm(1);
        System.out.println("SM4 main key 30: " + pp.loadMainKey(30, h.apply("0123456789ABCDEFFEDCBA9876543210"), h.apply("2677F46B"))
                + ", SM4 MAC key 30: " + pp.loadWorkKey(1, 30, 30, h.apply("C13AB06BA5F0218262B413ABB7C155BC"), h.apply("09CBE15D")));
        pp.setKeyAlgorithm(2);
        // The last check asks, under algorithm 2, for main key 2, which was loaded under algorithm
        // 0.
        System.out.println("AES main key 40: " + pp.loadMainKey(40, h.apply("000102030405060708090A0B0C0D0E0F"), h.apply("C6A13B37"))
                + ", AES MAC key 40: " + pp.loadWorkKey(1, 40, 40, h.apply("1AB729BB895C3BBACAD01C3BDD830DC1"), h.apply("7DF76B0C"))
                + ", AES sees the 3DES main key 2: " + pp.isKeyExist(0, 2));

        // encrypt / decrypt, diversification, MAC in each mode
        pp.setKeyAlgorithm(0);
        byte[] data = h.apply("00112233445566778899AABBCCDDEEFF"), enc = new byte[16], dec = new byte[16];
        System.out.println("encrypt data key: " + pp.calculateDes(0, 1, 3, 3, data, enc) + " " + x.apply(enc));
        // Decrypting enc with the same key numbers should give back data, which the printout lets
        // you compare.
        System.out.println("decrypt data key: " + pp.calculateDes(1, 1, 3, 3, enc, dec) + " " + x.apply(dec));
        byte[] div = new byte[8];
        // Key 5 is derived from PIN key 2. Eight zero bytes encrypted under it give a check-style
        // value for the new key.
        System.out.println("diversifiedKey PIN 2 -> 5: " + pp.diversifiedKey(2, 2, 5, "0011223344556677FFEEDDCCBBAA9988")
                + ", zeros under key 5: " + pp.calculateDes(0, 1, 2, 5, new byte[8], div) + " " + x.apply(div));
        // msg is 24 bytes, three 8-byte blocks. Mode 2 gets only the first 8, one 3DES block; the
        // SM4 and AES loops give mode 2 the first 16, one block of their size.
        byte[] msg = "Now is the time for all ".getBytes(), block = java.util.Arrays.copyOf(msg, 8);
        for (int mode : new int[]{0, 1, 2, 16, 17}) {
            System.out.println("3DES MAC mode " + mode + ": " + x.apply(pp.calcMAC(1, mode == 2 ? block : msg, mode)));
        }
        pp.setKeyAlgorithm(1);
        for (int mode : new int[]{0, 2, 16}) {
            System.out.println("SM4 MAC mode " + mode + ": " + x.apply(pp.calcMAC(30, mode == 2 ? java.util.Arrays.copyOf(msg, 16) : msg, mode)));
        }
        pp.setKeyAlgorithm(2);
        for (int mode : new int[]{0, 2, 7, 16}) {
            System.out.println("AES MAC mode " + mode + ": " + x.apply(pp.calcMAC(40, mode == 2 ? java.util.Arrays.copyOf(msg, 16) : msg, mode)));
        }

        // DUKPT: BDK 0123456789ABCDEFFEDCBA9876543210, KSN FFFF9876543210E00000 (ANSI X9.24-1's)
        pp.setKeyAlgorithm(0);
        byte[] ksn = new byte[10], out = new byte[16];
        int[] outLen = new int[1], ksnLen = new int[1];
        // Key set 1 gets the 16-byte BDK and the 10-byte KSN; the null and 0 arguments pass
        // nothing more.
        System.out.println("downloadKeyDukpt: " + pp.downloadKeyDukpt(1, h.apply("0123456789ABCDEFFEDCBA9876543210"), 16, h.apply("FFFF9876543210E00000"), 10, null, 0));
        System.out.println("DukptGetKsn: " + pp.DukptGetKsn(1, ksn) + " " + x.apply(ksn));
        // Each DUKPT call writes the current KSN into ksn, and it is printed after the call, so
        // the counter can be followed from call to call.
        System.out.println("encryptWithPEK 041274EDCBA9876F: " + pp.encryptWithPEK(3, 1, h.apply("041274EDCBA9876F"), 8, out, outLen, ksn, ksnLen)
                + " " + x.apply(java.util.Arrays.copyOf(out, outLen[0])) + " ksn " + x.apply(ksn));
        System.out.println("calculateMACOfDUKPTExtend: " + pp.calculateMACOfDUKPTExtend(1, msg, msg.length, out, outLen, ksn, ksnLen)
                + " " + x.apply(java.util.Arrays.copyOf(out, outLen[0])) + " ksn " + x.apply(ksn));
        // The IV is eight zero bytes. The whole 16-byte out buffer is printed, not only outLen[0]
        // bytes.
        System.out.println("DukptEncryptDataIV CBC: " + pp.DukptEncryptDataIV(0, 1, 1, new byte[8], 8, data, 16, out, outLen, ksn, ksnLen)
                + " " + x.apply(out) + " ksn " + x.apply(ksn));
        // The blob is 16 bytes of IPEK followed by the 10-byte KSN, 26 bytes in all, which is the
        // length passed.
        System.out.println("loadDukptBlob (IPEK 6AC292FAA1315B4D858AB3A3D7D5933A + KSN): " + pp.loadDukptBlob(2,
                h.apply("6AC292FAA1315B4D858AB3A3D7D5933A" + "FFFF9876543210E00000"), 26) + ", encryptWithPEK: "
                + pp.encryptWithPEK(3, 2, h.apply("041274EDCBA9876F"), 8, out, outLen, ksn, ksnLen) + " " + x.apply(java.util.Arrays.copyOf(out, 8)));
        // 12 bytes, the size of the AES KSN given to DukptAesInitial.
        byte[] aesKsn = new byte[12];
        System.out.println("DukptAesInitial (BDK FEDCBA9876543210F1F1F1F1F1F1F1F1, KSN 123456789012345600000000): "
                + pp.DukptAesInitial(3, h.apply("FEDCBA9876543210F1F1F1F1F1F1F1F1"), 16, null, 0, 2, h.apply("123456789012345600000000"), 12));
        System.out.println("DukptAesUpdateKsn: " + pp.DukptAesUpdateKsn(3, aesKsn) + " " + x.apply(aesKsn)
                + ", DukptAesGetKsn: " + pp.DukptAesGetKsn(3, aesKsn) + " " + x.apply(aesKsn));
        // ECB with a zero 16-byte IV argument. aesKsn is overwritten with the KSN after this call.
        System.out.println("DukptAesEncryptDataIV ECB: " + pp.DukptAesEncryptDataIV(0, 3, 0, 2, new byte[16], 16, data, 16, out, outLen, aesKsn, ksnLen)
                + " " + x.apply(out) + " ksn " + x.apply(aesKsn));

        // PIN entry (PAN 4012345678909), the keys from pinpad.in
        com.selderix.sdk.pinpad.listener.PinInputListener listener = new com.selderix.sdk.pinpad.listener.PinInputListener() {
            public void onInput(int len, int type) { System.out.println("  digits entered: " + len); }
            // A null PIN block prints as null, and the second argument reports a confirm with no
            // PIN.
            public void onConfirm(byte[] pinBlock, boolean isNonePin) { System.out.println("  confirm: " + (pinBlock == null ? null : new String(pinBlock)) + ", no PIN: " + isNonePin); }
            public void onConfirm_dukpt(byte[] pinBlock, byte[] ksn) { System.out.println("  confirm: " + new String(pinBlock) + ", ksn " + x.apply(ksn)); }
            public void onCancel() { System.out.println("  cancel"); }
            public void onTimeOut() { System.out.println("  time-out"); }
            public void onError(int errorCode) { System.out.println("  error " + errorCode); }
        };
        // pinpad.in holds three key runs that end in enter, one that ends in cancel, and a last
        // one with two digits and no ending key. That is five in all, one for each entry here.
        String[] entries = {"getPinBlockEx, PIN key 2", "GetDukptPinBlock, key set 2", "GetDukptAesPinBlock, key set 3", "getPinBlockEx", "getPinBlockEx"};
        for (int i = 0; i < entries.length; i++) {
            android.os.Bundle param = new android.os.Bundle();
            // Entry 2 uses key set 3, the one DukptAesInitial loaded; every other entry uses 2.
            // The PAN has 13 digits.
            param.putInt("PINKeyNo", i == 2 ? 3 : 2);
            param.putString("cardNo", "4012345678909");
            System.out.println(entries[i]);
            if (i == 1) {
                // The second entry takes the 3DES DUKPT path with key set 2, which loadDukptBlob
                // filled.
                pp.GetDukptPinBlock(param, listener);
            } else if (i == 2) {
                // KeyUsage 2 matches the 2 passed to DukptAesInitial before the KSN.
                param.putInt("KeyUsage", 2);
                pp.GetDukptAesPinBlock(param, listener);
            } else {
                pp.getPinBlockEx(param, listener);
            }
        }
    }



    /** Inner scanner dialog and view, decode engine, licence helper. */
    void scanner() throws Exception {
        // The scanner part runs after the PIN pad and before EMV, on the same Robolectric
        // application.
        ScannerExample.run();
    }



    /** EMV kernel, key-exchange tokens, JNI kernels. */
    void emv() throws Exception {
        // EMV runs last; it writes its own device.in and emv.in only where the folder has none.
        EmvExample.run();
    }
}
