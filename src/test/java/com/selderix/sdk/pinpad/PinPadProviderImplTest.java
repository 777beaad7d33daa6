/*
 * Exercises PinPadProviderImpl's key storage and cryptography. Most results are checked against
 * the JDK's triple-DES cipher, and the rest against fixed SM4, AES, TR-31 and DUKPT vectors.
 * Helpers stretch double-length keys, derive 4-byte check values and encrypt through a stored key.
 * loadDesKeys fills slots 1 to 3, which several tests rely on. The provider is a shared instance
 * whose key algorithm persists, so setUp selects algorithm 0 before every test. PIN entry is
 * driven by writing key names to pinpad.in, and each listener callback is recorded as a string.
 */
package com.selderix.sdk.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.SEManager;
import android.os.Bundle;

import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.utils.BytesUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PinPadProviderImplTest {
    static final byte[] MAIN = h("11111111111111112222222222222222");
    static final byte[] PIN_KEY = h("33333333333333334444444444444444");
    static final byte[] DATA_KEY = h("55555555555555556666666666666666");
    /** TR-31 version C block of the MAC key 0123456789ABCDEFFEDCBA9876543210 under MAIN (made outside Java). */
    static final String TR31 = "C0072M3TC00N0000D073B67003B7C9F3AED7A96B798392AC8CBE4C212D70A6CEE1230E10";
    /** ANSI X9.24-1 test keys: BDK, KSN, and the clear ISO 0 block of PIN 1234 with PAN 4012345678909. */
    static final byte[] BDK = h("0123456789ABCDEFFEDCBA9876543210");
    /**
     * The DUKPT test expects only the end of this 10-byte KSN to count up, from 00000 to 00001 and
     * 00002, one step per transaction.
     */
    static final byte[] KSN = h("FFFF9876543210E00000");
    static final byte[] CLEAR_PIN_BLOCK = h("041274EDCBA9876F");

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    PinPadProviderImpl pinPad;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        System.setProperty("device.dir", dir.getRoot().getPath());
        pinPad = PinPadProviderImpl.getInstance();
        pinPad.setKeyAlgorithm(0);
    }

    static byte[] h(String hex) {
        return BytesUtil.hexString2Bytes(hex);
    }

    static byte[] tdes(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // A 16-byte key K1K2 becomes the 24-byte K1K2K1 that DESede needs, by appending its first
        // 8 bytes. ECB with no padding means data must be a multiple of 8 bytes, and each block is
        // encrypted on its own.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
        return cipher.doFinal(data);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] kcv(byte[] key) throws Exception {
        // The check value is the first 4 bytes of the key's encryption of 8 zero bytes. The load
        // calls are expected to refuse a key whose check value does not match.
        return Arrays.copyOf(tdes(key, new byte[8]), 4);
    }

    /** Main key 1, its MAC key (TR-31) in slot 1, PIN key in slot 2, data key in slot 3. */
    void loadDesKeys() throws Exception {
        assertTrue(pinPad.loadMainKey(1, MAIN, kcv(MAIN)));
        // The first argument is the key type that encrypt passes again later: 2 for the PIN key, 3
        // for the data key. The key travels encrypted under MAIN, but its check value is that of
        // the clear key.
        assertTrue(pinPad.loadWorkKey(2, 1, 2, tdes(MAIN, PIN_KEY), kcv(PIN_KEY)));
        assertTrue(pinPad.loadWorkKey(3, 1, 3, tdes(MAIN, DATA_KEY), kcv(DATA_KEY)));
        Bundle block = new Bundle();
        block.putInt("mKeyNo", 1);
        block.putInt("sKeyNo", 1);
        block.putString("keyBlock", TR31);
        // mKeyNo names main key slot 1, which protects the block, and sKeyNo is the slot the MAC
        // key lands in; macModes reads it from there.
        assertTrue(pinPad.downloadKeyTR31(0, 1, block));
    }

    byte[] encrypt(int keyType, int keyId, byte[] data) {
        byte[] out = new byte[data.length];
        // The output buffer is sized to the input, and 0 means success.
        assertEquals(0, pinPad.calculateDes(0, 1, keyType, keyId, data, out));
        return out;
    }

    @Test
    public void keysLoadedThroughTekAndMainKeyAreUsedAndDeleted() throws Exception {
        byte[] tek = h("0123456789ABCDEF0123456789ABCDEF");
        assertTrue(pinPad.loadTEK(9, tek, kcv(tek)));
        // The main key arrives encrypted under the TEK in slot 9 and is stored in slot 10. It then
        // unlocks the PIN key into slot 11.
        assertTrue(pinPad.loadEncryptMainKey(9, 10, tdes(tek, MAIN), kcv(MAIN)));
        assertTrue(pinPad.loadWorkKey(2, 10, 11, tdes(MAIN, PIN_KEY), kcv(PIN_KEY)));
        // Matching the JDK result shows that each step, TEK to main key to PIN key, recovered the
        // right clear key.
        assertArrayEquals(tdes(PIN_KEY, new byte[8]), encrypt(2, 11, new byte[8]));
        Bundle block = new Bundle();
        block.putInt("mKeyNo", 10);
        block.putInt("sKeyNo", 12);
        block.putString("keyBlock", TR31);
        assertTrue(pinPad.downloadKeyTR31(0, 1, block));
        // The block, unwrapped under main key 10, is expected as a type 1 key in slot 12, the slot
        // calcMAC then uses.
        assertTrue(pinPad.isKeyExist(1, 12));
        assertEquals("A1C72E74EA3FA9B6", BytesUtil.bytes2HexString(
                pinPad.calcMAC(12, "Now is the time for all ".getBytes(), 17)));
        assertEquals(0, pinPad.deleteKey(1, 12));
        assertFalse(pinPad.isKeyExist(1, 12));
        // A lookup after deleteKey fails and leaves ERR_NO_KEY as the last error.
        assertEquals(SEManager.ERR_NO_KEY, pinPad.getLastErrorCode());
        // Changing the block's final characters breaks its authentication, so the download is
        // refused with ERR_MAC.
        block.putString("keyBlock", TR31.replace("E10", "E11"));
        assertFalse(pinPad.downloadKeyTR31(0, 1, block));
        assertEquals(SEManager.ERR_MAC, pinPad.getLastErrorCode());
    }

    @Test
    public void encryptsDecryptsAndDiversifies() throws Exception {
        loadDesKeys();
        byte[] data = h("0011223344556677" + "8899AABBCCDDEEFF");
        byte[] cipher = encrypt(3, 3, data);
        // Each 8-byte half is encrypted independently, so the result must equal the JDK's ECB
        // encryption of all 16 bytes.
        assertArrayEquals(tdes(DATA_KEY, data), cipher);
        byte[] back = new byte[16];
        // A first argument of 1 decrypts with the same key type and slot, giving the original
        // bytes back.
        assertEquals(0, pinPad.calculateDes(1, 1, 3, 3, cipher, back));
        assertArrayEquals(data, back);
        assertEquals(0, pinPad.diversifiedKey(1, 2, 4, "0123456789ABCDEF0123456789ABCDEF"));
        // Slot 4 is expected to hold the diversification data encrypted under the PIN key from
        // slot 2. The check encrypts zeros with it as key type 2.
        byte[] derived = tdes(PIN_KEY, h("0123456789ABCDEF0123456789ABCDEF"));
        assertArrayEquals(tdes(derived, new byte[8]), encrypt(2, 4, new byte[8]));
    }

    @Test
    public void macModes() throws Exception {
        loadDesKeys();
        byte[] mac = h("0123456789ABCDEFFEDCBA9876543210");
        byte[] a = h("0102030405060708"), b = h("1112131415161718");
        // Worked example: 0x01 ^ 0x11 = 0x10 in every byte, so xor is eight 0x10 bytes. chained
        // starts as E(a) and becomes E(a) XOR b, the input to the second CBC step.
        byte[] data = concat(a, b), xor = new byte[8], chained = tdes(mac, a);
        for (int i = 0; i < 8; i++) {
            xor[i] = (byte) (a[i] ^ b[i]);
            chained[i] ^= b[i];
        }
        // Mode 0 XORs the blocks and encrypts once. Mode 1 is CBC over both blocks. Mode 2 on a
        // single block is just E(a).
        assertArrayEquals(tdes(mac, xor), pinPad.calcMAC(1, data, 0));
        assertArrayEquals(tdes(mac, chained), pinPad.calcMAC(1, data, 1));
        assertArrayEquals(tdes(mac, a), pinPad.calcMAC(1, a, 2));
        // Mode 16 writes the XOR result as hex text, here "1010101010101010". It encrypts the
        // first 8 ASCII bytes, XORs them with the last 8, and encrypts again.
        byte[] ascii = BytesUtil.bytes2HexString(xor).getBytes();
        byte[] second = tdes(mac, Arrays.copyOf(ascii, 8));
        for (int i = 0; i < 8; i++) {
            second[i] ^= ascii[8 + i];
        }
        assertArrayEquals(tdes(mac, second), pinPad.calcMAC(1, data, 16));
        // An unknown mode and an empty slot both give null instead of a MAC.
        assertNull(pinPad.calcMAC(1, data, 5));
        assertNull(pinPad.calcMAC(99, data, 0));
    }

    @Test
    public void wrongCheckValueRefusesTheKey() throws Exception {
        byte[] wrong = h("00000000");
        assertFalse(pinPad.loadMainKey(20, MAIN, wrong));
        // A check value mismatch leaves -1024 as the last error and stores nothing in the slot.
        assertEquals(-1024, pinPad.getLastErrorCode());
        assertFalse(pinPad.isKeyExist(0, 20));
        assertTrue(pinPad.loadMainKey(20, MAIN, kcv(MAIN)));
        assertFalse(pinPad.loadWorkKey(2, 20, 21, tdes(MAIN, PIN_KEY), wrong));
        assertEquals(-1024, pinPad.getLastErrorCode());
        assertFalse(pinPad.isKeyExist(2, 21));
        // The data decrypts under main key 20 to PIN_KEY, whose check value differs from
        // kcv(MAIN), so the load is refused.
        assertFalse(pinPad.loadEncryptMainKey(20, 22, tdes(MAIN, PIN_KEY), kcv(MAIN)));
        assertFalse(pinPad.isKeyExist(0, 22));
    }

    @Test
    public void rsaPublicKeyIsTheKeyPairKeptInTheDeviceFolder() throws Exception {
        byte[] modulus = new byte[512];
        int[] modulusLen = new int[1], exponent = new int[1];
        assertTrue(pinPad.getRSAPublicKeyModel(modulus, modulusLen, exponent));
        // The PEM armor lines and all whitespace are stripped, so the rest decodes from Base64
        // into PKCS#8 bytes.
        String pem = new String(Files.readAllBytes(dir.getRoot().toPath().resolve("rsa_key.pem"))).replaceAll("-----[A-Z ]+-----|\\s", "");
        RSAPrivateCrtKey kept = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        // Signum 1 reads the modulus bytes as unsigned. A 256-byte modulus is 2048 bits, so half
        // of the 512-byte buffer stays unused.
        assertEquals(kept.getModulus(), new BigInteger(1, Arrays.copyOf(modulus, modulusLen[0])));
        assertEquals(256, modulusLen[0]);
        assertEquals(kept.getPublicExponent().intValue(), exponent[0]);
    }

    @Test
    public void keysOfEachAlgorithmStayApart() throws Exception {
        byte[] sm4Key = h("0123456789ABCDEFFEDCBA9876543210");
        // Under algorithm 1 the SM4 check value is accepted, and the triple-DES check value of the
        // same key is refused further down.
        pinPad.setKeyAlgorithm(1);
        // SM4 of zeros under that key (made outside Java); GB/T 32907's example: the key encrypts itself to 681E...
        byte[] sm4Kcv = h("2677F46B");
        assertTrue(pinPad.loadMainKey(30, sm4Key, sm4Kcv));
        byte[] out = new byte[16];
        // Slot 30 encrypts the key's own bytes, which the expected value checks.
        assertEquals(0, pinPad.calculateDes(0, 3, 0, 30, sm4Key, out));
        assertEquals("681EDF34D206965E86B3E94F536E4246", BytesUtil.bytes2HexString(out));
        assertFalse(pinPad.loadMainKey(31, sm4Key, kcv(sm4Key)));
        pinPad.setKeyAlgorithm(2);
        // Keys are kept per algorithm: slot 30, loaded under SM4, is not found under AES.
        // Likewise, AES slot 32 is not found once algorithm 0 is back.
        assertFalse(pinPad.isKeyExist(0, 30));
        byte[] aesKey = h("00CF3BA3E3CC6CC2887CA4115725F521");
        // AES-128 of zeros under FIPS-197's example key, first 4 bytes as check value
        assertTrue(pinPad.loadMainKey(32, aesKey, h("C6A13B37")));
        assertTrue(pinPad.isKeyExist(0, 32));
        pinPad.setKeyAlgorithm(0);
        assertFalse(pinPad.isKeyExist(0, 32));
    }

    @Test
    public void dukptKeysKsnEncryptionMacAesAndBlob() throws Exception {
        // Loads the BDK and KSN into DUKPT slot 1. Reading the KSN back before any transaction
        // gives it unchanged.
        assertEquals(0, pinPad.downloadKeyDukpt(1, BDK, 16, KSN, 10, null, 0));
        byte[] ksn = new byte[10];
        assertEquals(0, pinPad.DukptGetKsn(1, ksn));
        assertArrayEquals(KSN, ksn);
        byte[] out = new byte[8];
        int[] outLen = new int[1], ksnLen = new int[1];
        // X9.24-1: the first transaction's PIN key encrypts this block to 1B9C1845EB993A7A
        assertEquals(0, pinPad.encryptWithPEK(3, 1, CLEAR_PIN_BLOCK, 8, out, outLen, ksn, ksnLen));
        assertEquals("1B9C1845EB993A7A", BytesUtil.bytes2HexString(out));
        // The returned KSN is one step past the loaded one, and the MAC that follows advances it
        // again.
        assertEquals("FFFF9876543210E00001", BytesUtil.bytes2HexString(ksn));
        assertEquals(0, pinPad.calculateMACOfDUKPTExtend(1, "Now is the time for all ".getBytes(), 24, out, outLen, ksn, ksnLen));
        assertEquals("FFFF9876543210E00002", BytesUtil.bytes2HexString(ksn));
        assertEquals(8, outLen[0]);
        byte[] ipek = h("6AC292FAA1315B4D858AB3A3D7D5933A");
        // The blob is the 16-byte initial key followed by the 10-byte KSN, 16 + 10 = 26 bytes.
        // Getting the same PIN block as slot 1 ties this key to BDK and KSN.
        assertEquals(0, pinPad.loadDukptBlob(2, concat(ipek, KSN), 26));
        assertEquals(0, pinPad.encryptWithPEK(3, 2, CLEAR_PIN_BLOCK, 8, out, outLen, ksn, ksnLen));
        assertEquals("1B9C1845EB993A7A", BytesUtil.bytes2HexString(out));
        byte[] aesKsn = h("123456789012345600000000");
        assertEquals(0, pinPad.DukptAesInitial(3, h("FEDCBA9876543210F1F1F1F1F1F1F1F1"), 16, null, 0, 2, aesKsn, 12));
        byte[] next = new byte[12];
        // The AES KSN is 12 bytes, and each update steps its counter by one.
        assertEquals(0, pinPad.DukptAesUpdateKsn(3, next));
        assertEquals("123456789012345600000001", BytesUtil.bytes2HexString(next));
        byte[] aesOut = new byte[16];
        assertEquals(0, pinPad.DukptAesEncryptDataIV(0, 3, 0, 2, new byte[16], 16, new byte[16], 16, aesOut, outLen, next, ksnLen));
        assertEquals(12, ksnLen[0]);
        // Only the KSN length and a non-zero output are checked, not a fixed ciphertext.
        assertFalse(Arrays.equals(new byte[16], aesOut));
    }

    PinInputListener recorder() {
        return new PinInputListener() {
            public void onInput(int len, int type) { events.add("input " + len); }
            // The PIN block arrives as hex text. A bypass gives null data with isNonePin true.
            public void onConfirm(byte[] data, boolean isNonePin) { events.add("confirm " + (data == null ? null : new String(data)) + " " + isNonePin); }
            public void onConfirm_dukpt(byte[] pinBlock, byte[] ksn) { events.add("dukpt " + new String(pinBlock) + " " + BytesUtil.bytes2HexString(ksn)); }
            public void onCancel() { events.add("cancel"); }
            public void onTimeOut() { events.add("timeout"); }
            public void onError(int errorCode) { events.add("error " + errorCode); }
        };
    }

    void keys(String... pressed) throws Exception {
        // One key per line: a digit, "enter" or "cancel".
        Files.write(dir.getRoot().toPath().resolve("pinpad.in"), Arrays.asList(pressed));
    }

    Bundle pinParams(int keyNo) {
        Bundle param = new Bundle();
        param.putInt("PINKeyNo", keyNo);
        // This PAN with PIN 1234 gives CLEAR_PIN_BLOCK, whose encryption under the PIN key is the
        // expected block.
        param.putString("cardNo", "4012345678909");
        return param;
    }

    @Test
    public void pinEntryGivesTheDigitsAndThePinBlock() throws Exception {
        loadDesKeys();
        keys("1", "2", "3", "4", "enter");
        pinPad.getPinBlockEx(pinParams(2), recorder());
        String block = BytesUtil.bytes2HexString(tdes(PIN_KEY, CLEAR_PIN_BLOCK));
        // Events are checked with no waiting, so each call is expected to have delivered its
        // callbacks before returning. onInput reports the running digit count.
        assertEquals(Arrays.asList("input 1", "input 2", "input 3", "input 4", "confirm " + block + " false"), events);
        events.clear();
        assertEquals(0, pinPad.downloadKeyDukpt(5, BDK, 16, KSN, 10, null, 0));
        keys("1", "2", "3", "4", "enter");
        pinPad.GetDukptPinBlock(pinParams(5), recorder());
        // Index 4 skips the four onInput events.
        assertEquals("dukpt 1B9C1845EB993A7A FFFF9876543210E00001", events.get(4));
    }

    @Test
    public void pinEntryEndsOnCancelTimeOutBypassOrMissingKey() throws Exception {
        keys("1", "cancel");
        pinPad.getPinBlockEx(pinParams(2), recorder());
        keys("1", "2");
        pinPad.getPinBlockEx(pinParams(2), recorder());
        keys("enter");
        pinPad.getPinBlockEx(pinParams(2), recorder());
        keys("1", "enter");
        pinPad.getPinBlockEx(pinParams(77), recorder());
        // The four runs end in turn by cancel, by running out of keys (timeout), by enter with no
        // digits (bypass), and by empty slot 77 (ERR_NO_KEY).
        assertEquals(Arrays.asList("input 1", "cancel", "input 1", "input 2", "timeout", "confirm null true",
                "input 1", "error " + SEManager.ERR_NO_KEY), events);
        assertEquals(SEManager.ERR_NO_KEY, pinPad.getLastErrorCode());
    }
}
