/*
 * Runs the key exchange tokens against a 2048-bit RSA key pair made for each test, with test code
 * playing the host. setUp writes device lines to device.in and loads the host public key into the
 * API. The terminal then sends a random key under that key in EW; randomKeyOf recovers and checks
 * it, and the test returns BDK under the random key in an EX token. The first test goes on to a
 * card transaction and reads EZ and ES; the second tries each way EX is refused. tdes and crc are
 * the host's own triple DES and CRC32 steps.
 */
package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.device.DeviceFiles;

import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.RsaUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The host's RSA key in, EW out, the host's DUKPT key back in EX, then EZ and ES; then EX's checks. */
@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTokensTest {
    /**
     * EX carries KSN unchanged after the encrypted key.
     */
    static final String BDK = "0123456789ABCDEFFEDCBA9876543210";
    static final String KSN = "FFFF9876543210E00000";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    final EmvNfcKernelApi api = EmvNfcKernelApi.getInstance();
    KeyPair host;

    @Before
    public void setUp() throws Exception {
        System.setProperty("device.dir", dir.getRoot().getPath());
        DeviceFiles.append("device.in", "device_id=PS000123");
        DeviceFiles.append("device.in", "pwv.project=SQ29");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        host = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) host.getPublic();
        // Modulus and exponent go in as bare hex, as BigInteger.toString(16) gives them.
        assertTrue(api.DownLoadRSAPublicKey(key.getModulus().toString(16), key.getPublicExponent().toString(16)));
    }

    static String tdes(String key16, String data, int mode) throws Exception {
        // The first 16 hex digits, 8 bytes, are repeated as the third key to make the 24 bytes
        // DESede takes.
        byte[] key = BytesUtil.hexString2Bytes(key16 + key16.substring(0, 16));
        // No padding means data must be whole 8-byte blocks; every input here is 8 or 16 bytes.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return BytesUtil.bytes2HexString(cipher.doFinal(BytesUtil.hexString2Bytes(data)));
    }

    static String crc(String hex) {
        CRC32 crc = new CRC32();
        crc.update(BytesUtil.hexString2Bytes(hex));
        // Eight upper-case hex digits, zero-padded, the width of the tokens' CRC field.
        return String.format("%08X", crc.getValue());
    }

    /** The host's side: the random key out of EW, with its check value and CRC checked. */
    String randomKeyOf(String ew) throws Exception {
        // 548 = 10 header characters, 512 hex digits of RSA block (256 bytes for 2048 bits), 6
        // check digits, "BCMER001  01" (12) and an 8-digit CRC; 538 in the header is everything
        // after the header.
        assertEquals(548, ew.length());
        assertTrue(ew.startsWith("! EW00538 "));
        String encrypted = ew.substring(10, 522);
        assertEquals("BCMER001  01" + crc(encrypted), ew.substring(528));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, host.getPrivate());
        String randomKey = BytesUtil.bytes2HexString(rsa.doFinal(BytesUtil.hexString2Bytes(encrypted)));
        // The check value is the first six hex digits of a zero block encrypted under the random
        // key.
        assertEquals(tdes(randomKey, "0000000000000000", Cipher.ENCRYPT_MODE).substring(0, 6), ew.substring(522, 528));
        return randomKey;
    }

    static String ex(String encryptedKey, String checkValue, String status, String crc) {
        // 68 = 32 for the encrypted key, 20 for KSN, 6 check digits, 2 status and 8 CRC.
        return "! EX00068 " + encryptedKey + KSN + checkValue + status + crc;
    }

    @Test
    public void tokensCarryTheHostsKeysBothWays() throws Exception {
        String randomKey = randomKeyOf(api.GetTokenEW());
        String encryptedBdk = tdes(randomKey, BDK, Cipher.ENCRYPT_MODE);
        String kcv = tdes(BDK, "0000000000000000", Cipher.ENCRYPT_MODE).substring(0, 6);
        // The terminal-side helper recovers BDK from encryptedBdk, so it holds the same random key
        // the host found in EW.
        assertEquals(BDK, RsaUtil.decryptDataWithDoubleRomKeyPlain(encryptedBdk));
        // The check value is taken over the clear BDK and the CRC over the encrypted key.
        assertTrue(api.SetTokenEX(ex(encryptedBdk, kcv, "00", crc(encryptedBdk)), 1));

        api.setListener(new RecordingListener(event -> {
            if (event.startsWith("confirm")) api.sendConfirmCardnoResult(false);
        }));
        api.updateAID(ContantPara.Operation.ADD, EmvNfcKernelApiTest.table("CardType", "IcCard", "AID", "A0000000031010"));
        EmvNfcKernelApiTest.start(api, EmvNfcKernelApiTest.CARD, 100);
        // 108 = 48 characters of header and fields, 48 hex digits of encrypted track 2, 4 plain
        // digits and an 8-digit CRC; 98 in the header is 108 minus the 10 header characters.
        String ez = api.GetTokenEZ(1, new byte[10]);
        assertEquals(108, ez.length());
        assertEquals("! EZ00098 000000000000PS000123" + "0000001" + "00" + "1" + "05" + "38" + "A000", ez.substring(0, 48));
        String encryptedTrack2 = ez.substring(48, 96);
        // 0119 is the last four digits of card number 4761739001010119, followed by the CRC of the
        // encrypted block.
        assertEquals("0119" + crc(encryptedTrack2), ez.substring(96));

        String es = api.GetTokenES();
        assertTrue(es.startsWith("! ES00060 "));
        // The device id appears padded to 15 characters, as FormatvalueByLeft does in FunsTest.
        assertTrue(es.endsWith("0000000PS00012350000000000000000001"));
        Hashtable<String, String> l1 = api.GetL1Version(ContantPara.CardSlot.ICC);
        assertEquals("i9100-ICCR", l1.get("IFM"));
        assertEquals("i9100-ICCR-HW V4.0.0", l1.get("Hardware"));
    }

    @Test
    public void exIsRefusedUnlessLengthHeaderStatusCrcAndCheckValueHold() throws Exception {
        String randomKey = randomKeyOf(api.GetTokenEW());
        String encryptedBdk = tdes(randomKey, BDK, Cipher.ENCRYPT_MODE);
        String kcv = tdes(BDK, "0000000000000000", Cipher.ENCRYPT_MODE).substring(0, 6);
        String good = ex(encryptedBdk, kcv, "00", crc(encryptedBdk));
        // Each refused token changes one part of good: an extra trailing character breaks the
        // length, EY replaces EX, status 01 replaces 00, and the CRC's first digit is flipped.
        assertFalse(api.SetTokenEX(good + "0", 1));
        assertFalse(api.SetTokenEX(good.replace("! EX", "! EY"), 1));
        assertFalse(api.SetTokenEX(ex(encryptedBdk, kcv, "01", crc(encryptedBdk)), 1));
        String crc = crc(encryptedBdk);
        assertFalse(api.SetTokenEX(ex(encryptedBdk, kcv, "00", (crc.charAt(0) == '0' ? "1" : "0") + crc.substring(1)), 1));
        // BDK encrypted under itself gives a key block whose CRC matches but whose decrypted value
        // no longer fits kcv.
        String otherKey = tdes(BDK, BDK, Cipher.ENCRYPT_MODE);
        assertFalse(api.SetTokenEX(ex(otherKey, kcv, "00", crc(otherKey)), 1));
        // The refusals leave the API still able to accept the correct token.
        assertTrue(api.SetTokenEX(good, 1));
    }
}
