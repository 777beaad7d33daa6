/*
 * Sets up the EMV kernel's parameters, reads them back, runs five card transactions, and then
 * plays both sides of the key-exchange tokens, with the host's RSA key pair and DUKPT key made
 * here. SdkExample.inputFile writes device.in and emv.in only when the device folder has none. The
 * kernel answers through one listener. Its online request reads the shared one-element response
 * array, which the loop sets before each startKernel. Each final result goes onto the results
 * queue, which the loop polls with a ten-second limit. The two JNI kernels are initialised last,
 * and a link failure is printed instead of thrown.
 */
package com.selderix.example;

import com.selderix.i9000s.api.emv.ContantPara;
import com.selderix.i9000s.api.emv.EmvListener;
import com.selderix.i9000s.api.emv.EmvNfcKernelApi;
import com.selderix.mirApi.MirApiJni;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.sdk.utils.BytesUtil;

import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK example's EMV part (SdkExample.emv): the kernels' parameters and queries, five card
 * transactions from emv.in, the key-exchange tokens with a host played here, the JNI kernels.
 */
class EmvExample {

    static void run() throws Exception {
        // inputFile writes each file only when it is missing or has no lines left, so a user's own
        // device.in or emv.in is used instead of these lines.
        SdkExample.inputFile("device.in", String.join("\n", "device_id=PS000123", "pwv.project=SQ29"));
        // There are five lines, one for each of the five transactions below. Each line starts with
        // the slot word (PICC or ICC) and the AIDs, then the card data in hex; the last line lists
        // two AIDs separated by a comma.
        SdkExample.inputFile("emv.in", String.join("\n",
                "PICC A0000000041010 57125413330089020011D28122010000000000005F2403281231820219809F2608A1B2C3D4E5F607189F2701809F36020031",
                "PICC A0000006581010 57122200000000000004D27072010000000000005F24032707319F260801020304050607089F2701809F36020002",
                "ICC A0000000031010 5A08400000000000000257124000000000000002D26062010000000000005F2403260630",
                "ICC A0000000031010 5A0847617390010101195F2403251231",
                "ICC A0000000031010,A0000000041010 5A08476173900101011957134761739001010119D25122011143804400000F5F24032512319F170103820218009F26081B2C3D4E5F6071829F2701809F360200129F100706010A03A00000"));
        EmvNfcKernelApi api = EmvNfcKernelApi.getInstance();
        // This is a one-element array because the anonymous listener can only capture effectively
        // final locals, and the loop must change the host answer before each transaction.
        String[] response = new String[1];
        // This unbounded queue carries each onTransResult byte from the listener to the loop,
        // which waits on it with a time limit instead of blocking forever.
        BlockingQueue<Byte> results = new LinkedBlockingQueue<>();
        api.setListener(new EmvListener() {
            // The listener always selects index 0, the first candidate the kernel offers.
            public void requestSelectApplication(List<String> aids) { System.out.println("  select application " + aids + " -> 0"); api.selectApplication(0); }
            public void requestConfirmCardno(String cardNo) { System.out.println("  confirm card number " + cardNo); api.sendConfirmCardnoResult(true); }
            public void requestImportPin(int len, int mode, String prompt) {
                System.out.println("  PIN (mode " + mode + "): " + prompt);
                // Mode 1 is answered at once with an offline PIN verify result of 0; any other
                // mode goes on to PIN entry.
                if (mode == 1) api.sendOfflinePINVerifyResult(0); else api.sendPinEntry();
            }
            public void onRequestOnline() {
                System.out.println("  online, host answers " + response[0]);
                // When the answer is null nothing is sent, and the loop aborts the kernel after
                // startKernel returns.
                if (response[0] != null) api.sendOnlineProcessResult(true, response[0]);
            }
            public void onErrorInfor(int code, String message) { System.out.println("  error " + code + ": " + message); }
            public void requestTipsConfirm(int code, String message) { System.out.println("  tips " + code + ": " + message); }
            public void onTransResult(byte result) { results.add(result); }
        });
        api.setContext(RuntimeEnvironment.getApplication());
        api.LogOutEnable(1);
        // CLEAR runs first, so the four ADD calls leave the same AID set on each run. String
        // concatenation evaluates left to right, so the calls run and their return values print in
        // the order written. The contactless entries also carry a KernelID and a CvmLimit.
        System.out.println("parameters: AIDs " + api.updateAID(ContantPara.Operation.CLEAR, null)
                + " " + api.updateAID(ContantPara.Operation.ADD, table("CardType", "IcCard", "AID", "A0000000031010"))
                + " " + api.updateAID(ContantPara.Operation.ADD, table("CardType", "IcCard", "AID", "A0000000041010"))
                + " " + api.updateAID(ContantPara.Operation.ADD, table("CardType", "PICC", "AID", "A0000000041010", "KernelID", "2", "CvmLimit", "50000"))
                + " " + api.updateAID(ContantPara.Operation.ADD, table("CardType", "PICC", "AID", "A0000006581010", "KernelID", "8", "CvmLimit", "100000"))
                + ", CAPKs " + api.updateCAPK(ContantPara.Operation.ADD, table("Rid", "A000000003", "Index", "92", "Exponent", "03", "Modulus", "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F844057CBDDF8BDA191BB64473BC8DC9A730DB8F6B4EDE3924186FFD9B8C7735789C23A36BA0B8AF65372EB57EA5D89E7D14E9C7B6B557460F10885DA16AC923F15AF3758F0F03EBD3C5C2C949CBA306DB44E6A2C076C5F67E281D7EF56785DC4D75945E491F01918800A9E2DC66F60080566CE0DAF8D17EAD46AD8E30A247C9F", "Checksum", "429C954A3859CEF91295F663C963E582ED6EB253"))
                + " " + api.updateCAPK(ContantPara.Operation.ADD, table("Rid", "A000000333", "Index", "01", "ArithInd", "04", "Exponent", "", "Modulus", "7D2ED56B81A9B95C4E35BD7A11D04F09E5C0E8D4A1F20B6C7E8893D0A4B1C2D37D2ED56B81A9B95C4E35BD7A11D04F09E5C0E8D4A1F20B6C7E8893D0A4B1C2D3"))
                + ", terminal " + api.updateTerminalParamters(null, "9F1A0204845F2A0204849F3303E0F8C89F3501229F40056000F0A0019F1C085445524D303030319F150255419F160F4741534F4C494E45524130303030319F4E0F4553544143494F4E2043454E54524F9F01060000001234569F1E085053303030313233")
                + ", exception file " + api.updateExceptFile(1, "5A084000000000000002"));
        System.out.println("queries: AIDs ICC " + api.getAIDList(ContantPara.CardSlot.ICC) + " PICC " + api.getAIDList(ContantPara.CardSlot.PICC)
                + "\n  details " + api.getEmvAIDDetail() + " " + api.getNfcAIDDetail()
                + "\n  CAPKs ICC " + api.getCAPKDetail(ContantPara.CardSlot.ICC).size() + " PICC " + api.getCAPKList(ContantPara.CardSlot.PICC).size()
                + "\n  versions " + api.getEMVjarVers() + " / " + api.getEMVLibVers(ContantPara.CardSlot.ICC) + " / " + api.getEMVLibVers(ContantPara.CardSlot.PICC) + " / " + api.getNFCLibVers((byte) 2));
        // The host answers, paired by index with amounts. The null fourth entry means no online
        // result is sent, and the kernel is aborted instead.
        String[] answers = {"8A023030", "8A023035", "8A023030", null, "8A023030910A1122334455667788303071129F1804000000018609842400000800112233"};
        long[] amounts = {60000, 15000, 2000, 500, 12345};
        for (int i = 0; i < answers.length; i++) {
            response[0] = answers[i];
            Hashtable<String, Object> params = new Hashtable<>();
            params.put("Amount", amounts[i]);
            params.put("TransType", 0);
            System.out.println("transaction " + (i + 1) + ", amount " + amounts[i]);
            api.startKernel(params);
            // This runs only for the null answer; the other four transactions end by themselves.
            if (response[0] == null) api.abortKernel();
            // If no result arrives within ten seconds, poll returns null and null is printed. The
            // tag reads and field 55 getters that follow show what the kernel kept from this
            // transaction.
            System.out.println("  result " + results.poll(10, TimeUnit.SECONDS) + " (1 approved, 2 declined, 3 terminated), device type " + api.getDeviceType()
                    + ", PAN " + api.getValByTag(0x5A) + ", track 2 " + api.getValByTag(0x57) + ", 9F02 " + api.getValByTag(0x9F02)
                    + "\n  field 55 " + api.GetField55ForSAMA() + "\n  JIO " + api.getField55ForJIO(1)
                    + "\n  PSE " + api.GetPSEAid() + ", tags " + api.getTlvByTagLists(Arrays.asList("4F", "8A")) + ", scripts " + api.getIssuerScriptResult() + ", card out " + api.CheckCardIsOut(100));
        }

        // The host's RSA key, its new DUKPT key sent in EX under the random key of EW.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The key is 2048 bits, so one RSA block is 256 bytes, or 512 hex digits, which sets the
        // width of the EW slice below.
        generator.initialize(2048);
        KeyPair host = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) host.getPublic();
        // BigInteger.toString(16) gives lower-case hex with no leading zeros, for both the modulus
        // and the exponent.
        System.out.println("DownLoadRSAPublicKey " + api.DownLoadRSAPublicKey(pub.getModulus().toString(16), pub.getPublicExponent().toString(16)));
        System.out.println("  ES " + api.GetTokenES());
        String ew = api.GetTokenEW();
        System.out.println("  EW (" + ew.length() + ") " + ew);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, host.getPrivate());
        // Digits 10 to 521 of EW are 512 hex digits, which is 256 bytes and exactly one block for
        // the 2048-bit key. The private key decrypts this block into the random key.
        byte[] randomKey = rsa.doFinal(BytesUtil.hexString2Bytes(ew.substring(10, 522)));
        String bdk = "0123456789ABCDEFFEDCBA9876543210";
        // The 16-byte BDK is encrypted under the random key in two 8-byte ECB blocks, with no
        // padding.
        String encrypted = BytesUtil.bytes2HexString(des3(randomKey, BytesUtil.hexString2Bytes(bdk)));
        CRC32 crc = new CRC32();
        // The CRC is computed over the encrypted bytes, not over their hex text.
        crc.update(BytesUtil.hexString2Bytes(encrypted));
        // EX joins the header, the encrypted BDK and the KSN used with this BDK in SdkExample's
        // DUKPT part. Next come the first six hex digits of eight zero bytes encrypted under the
        // BDK, then "00", then the CRC as eight upper-case hex digits.
        String ex = "! EX00068 " + encrypted + "FFFF9876543210E00000" + BytesUtil.bytes2HexString(des3(BytesUtil.hexString2Bytes(bdk), new byte[8])).substring(0, 6)
                + "00" + String.format("%08X", crc.getValue());
        System.out.println("  EX " + ex + " -> SetTokenEX " + api.SetTokenEX(ex, 1));
        System.out.println("  EZ " + api.GetTokenEZ(1, new byte[10]));
        System.out.println("  L1 ICC " + api.GetL1Version(ContantPara.CardSlot.ICC) + " PICC " + api.GetL1Version(ContantPara.CardSlot.PICC));

        // The JNI kernels' Java side ran in the contactless transactions above; their natives need the terminal.
        for (Runnable call : new Runnable[]{PayPassApiJni::NativeInitialKernel, MirApiJni::NativeInitialKernel}) {
            try {
                call.run();
            } catch (UnsatisfiedLinkError e) {
                System.out.println("native: " + e);
            }
        }
    }

    /**
     * Takes its arguments as key, value, key, value. With an odd count, the last key reads past
     * the array and throws ArrayIndexOutOfBoundsException. Hashtable throws NullPointerException
     * on a null key or value, so every argument must be non-null.
     */
    static Hashtable<String, String> table(String... keysAndValues) {
        Hashtable<String, String> t = new Hashtable<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            t.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return t;
    }

    /**
     * Makes the 24-byte K1 K2 K1 key that DESede expects. copyOf fills bytes 16 to 23 with zeros,
     * and arraycopy overwrites them with the first 8 bytes. With NoPadding, the data length must
     * be a multiple of 8, or doFinal throws IllegalBlockSizeException.
     */
    static byte[] des3(byte[] key16, byte[] data) throws Exception {
        byte[] key = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }
}
