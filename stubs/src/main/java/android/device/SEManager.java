package android.device;

import android.os.Bundle;
import android.os.IInputActionListener;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's secure element / PIN pad firmware service (not the real one).
 * The beeper's sounds are appended to beeper.out in the device folder (see DeviceFiles).
 * Keys are kept by type and slot for the life of the process (one secure element behind every
 * handle); a key that comes encrypted is decrypted under the key that protects it. Algorithm
 * codes: 1 DES / 3DES ECB, 2 DES / 3DES CBC, 3 SM4 ECB, 7 AES ECB, 8 AES CBC (JDK ciphers, SM4 by
 * BouncyCastle). DUKPT follows ANSI X9.24-1 (TDES) and X9.24-3 (AES, 128-bit keys only). PIN entry
 * reads the keys pressed from pinpad.in. The terminal's RSA key pair is made once (JDK) and kept in
 * rsa_key.pem. Results: 0, ERR_PARAM, ERR_NO_KEY or ERR_MAC.
 */
public class SEManager {
    public static final int ERR_PARAM = -1;
    public static final int ERR_NO_KEY = -4;
    public static final int ERR_MAC = -5;

    private static final Map<String, byte[]> KEYS = new HashMap<>();
    private static final Map<Integer, KeySet> DUKPT = new HashMap<>();
    private static final Provider BC = new BouncyCastleProvider();
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** A DUKPT key set: its initial key (IPEK) and its current KSN (10 bytes TDES, 12 bytes AES). */
    private static final class KeySet {
        final byte[] initialKey;
        final byte[] ksn;

        KeySet(byte[] initialKey, byte[] ksn) {
            this.initialKey = initialKey;
            this.ksn = ksn;
        }
    }

    public int setBeeper(int count, int volume, int durationMs) {
        DeviceFiles.append("beeper.out", count == 0 && durationMs == 0 ? "beep stop"
                : "beep count=" + count + " volume=" + volume + " ms=" + durationMs);
        return 0;
    }

    public int open() {
        return 0;
    }

    public void close() {
    }

    public int deleteKey(int keyType, int keyNo, byte[] response, byte[] resLen) {
        return KEYS.remove(keyType + "/" + keyNo) == null ? ERR_NO_KEY : 0;
    }

    /** A plain key when mainKeyNo is 0, else a key encrypted (3DES ECB) under the main key (type 4) mainKeyNo. */
    public int downloadKey(int keyType, int keyNo, int mainKeyNo, byte[] keyData, int keyLen, byte[] response, byte[] resLen) {
        return downloadKeyEx(keyType, keyNo, 4, mainKeyNo, 1, keyData, keyLen, 0, null, 0, response, resLen);
    }

    /** A key encrypted with the algorithm under the key (mainKeyType, mainKeyNo); check mode 0 (the SDK's): no check. */
    public int downloadKeyEx(int keyType, int keyNo, int mainKeyType, int mainKeyNo, int algorithm, byte[] keyData, int keyLen,
                             int checkMode, byte[] checkValue, int checkLen, byte[] response, byte[] resLen) {
        byte[] key = Arrays.copyOf(keyData, keyLen);
        if (mainKeyNo != 0) {
            byte[] mainKey = KEYS.get(mainKeyType + "/" + mainKeyNo);
            if (mainKey == null) {
                return ERR_NO_KEY;
            }
            try {
                key = crypt(algorithm, false, mainKey, null, key);
            } catch (GeneralSecurityException e) {
                return ERR_PARAM;
            }
        }
        KEYS.put(keyType + "/" + keyNo, key);
        return 0;
    }

    public int encryptData(int keyType, int keyNo, int algorithm, byte[] iv, int ivLen, int mode, byte[] dataIn, int inLen, byte[] dataOut, byte[] outLen) {
        return cryptWithSlot(true, keyType, keyNo, algorithm, iv, dataIn, inLen, dataOut, outLen);
    }

    public int decryptData(int keyType, int keyNo, int algorithm, byte[] iv, int ivLen, int mode, byte[] dataIn, int inLen, byte[] dataOut, byte[] outLen) {
        return cryptWithSlot(false, keyType, keyNo, algorithm, iv, dataIn, inLen, dataOut, outLen);
    }

    private static int cryptWithSlot(boolean encrypt, int keyType, int keyNo, int algorithm, byte[] iv, byte[] dataIn, int inLen, byte[] dataOut, byte[] outLen) {
        byte[] key = KEYS.get(keyType + "/" + keyNo);
        if (key == null) {
            return ERR_NO_KEY;
        }
        try {
            byte[] result = crypt(algorithm, encrypt, key, iv, Arrays.copyOf(dataIn, inLen));
            System.arraycopy(result, 0, dataOut, 0, result.length);
            outLen[0] = (byte) result.length;
            return 0;
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            return ERR_PARAM;
        }
    }

    /** MAC with the MAC key (type 3, or 12 for AES) keyNo: mode 0 3DES CBC-MAC, 1 ANSI X9.19, 4 AES CBC-MAC; zero padding. */
    public int pciGetMac(byte keyNo, int dataLen, byte[] dataIn, byte[] macOut, byte mode) {
        return mac(KEYS.get((mode == 4 ? 12 : 3) + "/" + (keyNo & 0xFF)), mode, dataIn, dataLen, macOut);
    }

    /** The form before Android 8: macMode 2 is the ANSI X9.19 MAC, any other the CBC-MAC. */
    public int calculateMAC(int keyType, int keyNo, int algorithm, int macMode, byte[] dataIn, int dataLen, byte[] macOut, byte[] macLen) {
        return mac(KEYS.get(keyType + "/" + keyNo), macMode == 2 ? 1 : 0, dataIn, dataLen, macOut);
    }

    private static int mac(byte[] key, int mode, byte[] dataIn, int dataLen, byte[] macOut) {
        if (key == null) {
            return ERR_NO_KEY;
        }
        try {
            byte[] mac = mode == 1 ? retailMac(key, dataIn, dataLen) : mode == 0 ? cbcMac(2, key, dataIn, dataLen)
                    : mode == 4 ? cbcMac(8, key, dataIn, dataLen) : null;
            if (mac == null) {
                return ERR_PARAM;
            }
            System.arraycopy(mac, 0, macOut, 0, Math.min(mac.length, macOut.length));
            return 0;
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    /**
     * A TR-31 key block (versions A and C: key variant binding, 3DES), as ASCII in "keyBlock",
     * protected by the key of type "keyUsage" in slot "mKeyNo"; its MAC is checked and its key goes
     * to type "sKeyUsage", slot "sKeyNo".
     */
    public int writeSKeyTR31(Bundle keyData) {
        byte[] kbpk = KEYS.get(keyData.getInt("keyUsage") + "/" + keyData.getInt("mKeyNo"));
        String block = keyData.getString("keyBlock", "");
        if (kbpk == null) {
            return ERR_NO_KEY;
        }
        try {
            if (!block.matches("[AC]\\d{4}.*") || Integer.parseInt(block.substring(1, 5)) != block.length()) {
                return ERR_PARAM;
            }
            int headerLen = 16;
            for (int n = Integer.parseInt(block.substring(12, 14)); n > 0; n--) {
                headerLen += Integer.parseInt(block.substring(headerLen + 2, headerLen + 4), 16);
            }
            byte[] header = block.substring(0, headerLen).getBytes(StandardCharsets.US_ASCII);
            byte[] encrypted = HEX.parseHex(block, headerLen, block.length() - 8);
            byte[] macInput = ByteBuffer.allocate(header.length + encrypted.length).put(header).put(encrypted).array();
            byte[] mac = cbcMac(2, xor(kbpk, 0x4D), macInput, macInput.length);
            if (!HEX.formatHex(mac, 0, 4).equals(block.substring(block.length() - 8))) {
                return ERR_MAC;
            }
            byte[] clear = crypt(2, false, xor(kbpk, 0x45), header, encrypted);
            int keyLen = ((clear[0] & 0xFF) << 8 | (clear[1] & 0xFF)) / 8;
            KEYS.put(keyData.getInt("sKeyUsage") + "/" + keyData.getInt("sKeyNo"), Arrays.copyOfRange(clear, 2, 2 + keyLen));
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return ERR_PARAM;
        }
    }

    /** Loads a TDES DUKPT key set: the IPEK as given, or derived from the BDK and the 10-byte KSN. */
    public int downloadKeyDukpt(int keyIndex, byte[] bdk, int bdkLen, byte[] ksn, int ksnLen, byte[] ipek, int ipekLen) {
        if (ksn == null || ksnLen != 10) {
            return ERR_PARAM;
        }
        byte[] keySerial = Arrays.copyOf(ksn, 10);
        byte[] base = Arrays.copyOf(keySerial, 8);
        base[7] &= (byte) 0xE0;
        try {
            byte[] initialKey = ipek != null && ipekLen == 16 ? Arrays.copyOf(ipek, 16) : bdk != null && bdkLen == 16
                    ? concat(ecb(bdk, base), ecb(xor(bdk, 0xC0, 0, 1, 2, 3, 8, 9, 10, 11), base)) : null;
            if (initialKey == null) {
                return ERR_PARAM;
            }
            DUKPT.put(keyIndex, new KeySet(initialKey, keySerial));
            return 0;
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    /** A DUKPT blob: the 16-byte IPEK followed by its 10-byte initial KSN. */
    public int loadDukptBlob(int keySlot, byte[] blob, int blobLen) {
        if (blob == null || blobLen != 26) {
            return ERR_PARAM;
        }
        return downloadKeyDukpt(keySlot, null, 0, Arrays.copyOfRange(blob, 16, 26), 10, blob, 16);
    }

    public int DukptGetKsn(int keySetNum, byte[] ksn) {
        KeySet set = DUKPT.get(keySetNum);
        if (set == null) {
            return ERR_NO_KEY;
        }
        System.arraycopy(set.ksn, 0, ksn, 0, set.ksn.length);
        return 0;
    }

    /** Encrypts (3DES ECB) with the PIN encryption key of the next transaction. */
    public int encryptWithPEK(int keyType, int keyIndex, byte[] rawData, int rawDataLen, byte[] outData, int[] outDataLen, byte[] outKsn, int[] ksnLen) {
        KeySet set = DUKPT.get(keyIndex);
        if (set == null) {
            return ERR_NO_KEY;
        }
        try {
            byte[] key = variant(nextTdesKey(set), 7);
            return output(crypt(1, true, key, null, Arrays.copyOf(rawData, rawDataLen)), outData, outDataLen, set, outKsn, ksnLen);
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            return ERR_PARAM;
        }
    }

    /** ANSI X9.19 MAC with the request MAC key of the next transaction. */
    public int calculateMACOfDUKPTExtend(int keyIndex, byte[] rawData, int rawDataLen, byte[] outData, int[] outDataLen, byte[] outKsn, int[] ksnLen) {
        KeySet set = DUKPT.get(keyIndex);
        if (set == null) {
            return ERR_NO_KEY;
        }
        try {
            return output(retailMac(variant(nextTdesKey(set), 6), rawData, rawDataLen), outData, outDataLen, set, outKsn, ksnLen);
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            return ERR_PARAM;
        }
    }

    /** Encrypts with the request data key of the next transaction: encMode 0 3DES ECB, 1 3DES CBC from iv. */
    public int DukptEncryptDataIV(int keyType, int keyIndex, int encMode, byte[] iv, int ivLen, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, byte[] outKsn, int[] ksnLen) {
        KeySet set = DUKPT.get(keyIndex);
        if (set == null) {
            return ERR_NO_KEY;
        }
        if (encMode != 0 && encMode != 1) {
            return ERR_PARAM;
        }
        try {
            byte[] key = variant(nextTdesKey(set), 5);
            key = concat(ecb(key, Arrays.copyOf(key, 8)), ecb(key, Arrays.copyOfRange(key, 8, 16)));
            return output(crypt(1 + encMode, true, key, iv, Arrays.copyOf(dataIn, inLen)), dataOut, outLen, set, outKsn, ksnLen);
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            return ERR_PARAM;
        }
    }

    /** Loads an AES DUKPT key set (AES-128 initial key, deriveKeyType 2): the initial key as given, or derived from the BDK and the 12-byte KSN. */
    public int DukptAesInitial(int keyIndex, byte[] bdk, int bdkLen, byte[] ipek, int ipekLen, int deriveKeyType, byte[] ksn, int ksnLen) {
        if (ksn == null || ksnLen != 12 || deriveKeyType != 2) {
            return ERR_PARAM;
        }
        byte[] keySerial = Arrays.copyOf(ksn, 12);
        try {
            byte[] initialKey = ipek != null && ipekLen == 16 ? Arrays.copyOf(ipek, 16) : bdk != null && bdkLen == 16
                    ? crypt(7, true, bdk, null, derivationData(0x8001, 2, Arrays.copyOf(keySerial, 8))) : null;
            if (initialKey == null) {
                return ERR_PARAM;
            }
            DUKPT.put(keyIndex, new KeySet(initialKey, keySerial));
            return 0;
        } catch (GeneralSecurityException e) {
            return ERR_PARAM;
        }
    }

    public int DukptAesGetKsn(int keySetNum, byte[] ksn) {
        return DukptGetKsn(keySetNum, ksn);
    }

    /** Moves the AES key set to its next transaction counter. */
    public int DukptAesUpdateKsn(int keySetNum, byte[] ksn) {
        KeySet set = DUKPT.get(keySetNum);
        if (set == null) {
            return ERR_NO_KEY;
        }
        ByteBuffer.wrap(set.ksn).putInt(8, nextCounter(ByteBuffer.wrap(set.ksn).getInt(8), 16));
        return DukptGetKsn(keySetNum, ksn);
    }

    /** Encrypts with the data encryption key of the current KSN; workkeytype 2 AES-128, 0 2-key 3DES; encMode 0 ECB, 1 CBC from iv. */
    public int DukptAesEncryptDataIV(int keyType, int keyIndex, int encMode, int workkeytype, byte[] iv, int ivLen, byte[] dataIn, int inLen,
                                     byte[] dataOut, int[] outLen, byte[] outKsn, int[] ksnLen) {
        KeySet set = DUKPT.get(keyIndex);
        if (set == null) {
            return ERR_NO_KEY;
        }
        if ((encMode != 0 && encMode != 1) || (workkeytype != 0 && workkeytype != 2)) {
            return ERR_PARAM;
        }
        try {
            byte[] key = aesWorkingKey(set, 0x3000, workkeytype);
            return output(crypt((workkeytype == 2 ? 7 : 1) + encMode, true, key, iv, Arrays.copyOf(dataIn, inLen)), dataOut, outLen, set, outKsn, ksnLen);
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            return ERR_PARAM;
        }
    }

    /** The public modulus (unsigned, big-endian), its length and the exponent of the terminal's RSA key pair. */
    public boolean getRSAPublicKeyModel(byte[] publicKey, int[] publicKeyLen, int[] exponent) {
        try {
            RSAPrivateCrtKey key = rsaKey();
            byte[] modulus = key.getModulus().toByteArray();
            if (modulus[0] == 0) {
                modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
            }
            if (publicKey.length < modulus.length) {
                return false;
            }
            System.arraycopy(modulus, 0, publicKey, 0, modulus.length);
            publicKeyLen[0] = modulus.length;
            exponent[0] = key.getPublicExponent().intValueExact();
            return true;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            return false;
        }
    }

    /** The terminal's RSA key pair (2048 bits), made once and kept in rsa_key.pem (PKCS#8) in the device folder. */
    private static synchronized RSAPrivateCrtKey rsaKey() throws GeneralSecurityException, IOException {
        File file = DeviceFiles.file("rsa_key.pem");
        if (!file.exists()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            String der = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
            Files.writeString(file.toPath(), "-----BEGIN PRIVATE KEY-----\n" + der + "\n-----END PRIVATE KEY-----\n");
        }
        String der = Files.readString(file.toPath()).replaceAll("-----[A-Z ]+-----|\\s", "");
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(der)));
    }

    /**
     * PIN entry. The keys pressed are read from pinpad.in, one a line: a digit, "enter" or
     * "cancel"; keys that run out before enter or cancel are a time-out. The bundle gives
     * "pinAlgMode" (0x0A TDES DUKPT, 0x0B AES DUKPT, 3 SM4, 8 AES, else 3DES), "PINKeyNo" (key slot,
     * or DUKPT key set), "KeyUsage" (key type) and "cardNo" (the PAN). Reports type 2 for each digit
     * (result: digits so far), then 0 (enter with no digit), 1 ("pinBlock": ISO format 0 under a
     * 3DES key, format 4 under SM4 or AES), 32 (the DUKPT "pinBlock" and "ksn"), 16 (cancel) or 17
     * (time-out); a block that cannot be made comes as its type with the error as result.
     */
    public int getPinBlockEx(Bundle param, IInputActionListener listener) {
        StringBuilder pin = new StringBuilder();
        for (String key; (key = DeviceFiles.take("pinpad.in")) != null; ) {
            key = key.trim();
            if (key.matches("[0-9]")) {
                pin.append(key);
                listener.onInputChanged(2, pin.length(), new Bundle());
            } else if (key.equals("cancel")) {
                listener.onInputChanged(16, 0, new Bundle());
                return 0;
            } else if (key.equals("enter")) {
                if (pin.length() == 0) {
                    listener.onInputChanged(0, 0, new Bundle());
                } else {
                    confirmPin(param, pin.toString(), listener);
                }
                return 0;
            }
        }
        listener.onInputChanged(17, 0, new Bundle());
        return 0;
    }

    private static void confirmPin(Bundle param, String pin, IInputActionListener listener) {
        int mode = param.getInt("pinAlgMode");
        int slot = param.getInt("PINKeyNo");
        String pan = param.getString("cardNo", "");
        Bundle out = new Bundle();
        int type = mode == 0x0A || mode == 0x0B ? 32 : 1;
        int result = 0;
        try {
            if (type == 32) {
                KeySet set = DUKPT.get(slot);
                if (set == null) {
                    throw new IllegalStateException();
                }
                out.putByteArray("pinBlock", mode == 0x0A ? crypt(1, true, variant(nextTdesKey(set), 7), null, isoFormat0(pin, pan))
                        : isoFormat4(7, aesWorkingKey(set, 0x1000, 2), pin, pan));
                out.putByteArray("ksn", set.ksn.clone());
            } else {
                byte[] key = KEYS.get(param.getInt("KeyUsage") + "/" + slot);
                if (key == null) {
                    throw new IllegalStateException();
                }
                out.putByteArray("pinBlock", mode == 3 || mode == 8 ? isoFormat4(mode == 3 ? 3 : 7, key, pin, pan)
                        : crypt(1, true, key, null, isoFormat0(pin, pan)));
            }
        } catch (IllegalStateException e) {
            result = ERR_NO_KEY;
        } catch (GeneralSecurityException e) {
            result = ERR_PARAM;
        }
        listener.onInputChanged(type, result, out);
    }

    /** Entry ends inside getPinBlockEx here (all keys come from pinpad.in), so there is none left to end. */
    public void endPinInputEvent(int code) {
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 PAN digits left of the check digit. */
    static byte[] isoFormat0(String pin, String pan) {
        String digits = "000000000000" + pan.substring(0, Math.max(0, pan.length() - 1));
        byte[] block = HEX.parseHex(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] panField = HEX.parseHex("0000" + digits.substring(digits.length() - 12));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        return block;
    }

    /** ISO 9564 format 4 (128-bit block ciphers): E(K, E(K, PIN field with random fill) XOR PAN field). */
    static byte[] isoFormat4(int algorithm, byte[] key, String pin, String pan) throws GeneralSecurityException {
        byte[] pinField = new byte[16];
        new SecureRandom().nextBytes(pinField);
        System.arraycopy(HEX.parseHex(("4" + Integer.toHexString(pin.length()) + pin + "AAAAAAAAAAAAAA").substring(0, 16)), 0, pinField, 0, 8);
        String panDigits = pan.length() < 12 ? "0" + "000000000000".substring(pan.length()) + pan : (pan.length() - 12) + pan;
        byte[] panField = HEX.parseHex((panDigits + "00000000000000000000000000000000").substring(0, 32));
        byte[] block = crypt(algorithm, true, key, null, pinField);
        for (int i = 0; i < 16; i++) {
            block[i] ^= panField[i];
        }
        return crypt(algorithm, true, key, null, block);
    }

    /** Moves a TDES key set to its next transaction counter (at most 10 one bits) and returns that transaction's key. */
    private static byte[] nextTdesKey(KeySet set) throws GeneralSecurityException {
        long register = ByteBuffer.wrap(set.ksn).getLong(2);
        int counter = nextCounter((int) register & 0x1FFFFF, 10);
        if (counter > 0x1FFFFF) {
            throw new GeneralSecurityException("key set used up");
        }
        register &= ~0x1FFFFFL;
        ByteBuffer.wrap(set.ksn).putLong(2, register | counter);
        byte[] key = set.initialKey;
        for (int bit = 1 << 20; bit != 0; bit >>>= 1) {
            if ((counter & bit) != 0) {
                register |= bit;
                byte[] data = ByteBuffer.allocate(8).putLong(register).array();
                key = concat(newKeyHalf(xor(key, 0xC0, 0, 1, 2, 3, 8, 9, 10, 11), data), newKeyHalf(key, data));
            }
        }
        return key;
    }

    /** One half of X9.24-1's non-reversible key generation: DES under the key's left half, whitened by its right half. */
    private static byte[] newKeyHalf(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        byte[] out = ecb(Arrays.copyOf(key, 8), xor(data, right));
        return xor(out, right);
    }

    private static int nextCounter(int counter, int maxOneBits) {
        counter++;
        while (Integer.bitCount(counter) > maxOneBits) {
            counter += Integer.lowestOneBit(counter);
        }
        return counter;
    }

    /** X9.24-1 variant: the byte at pos in each half flipped (7 PIN, 6 MAC request, 5 data request). */
    private static byte[] variant(byte[] key, int pos) {
        return xor(key, 0xFF, pos, pos + 8);
    }

    /** X9.24-3: the working key of the key set's current counter, for the usage and the working key's algorithm. */
    private static byte[] aesWorkingKey(KeySet set, int usage, int algorithm) throws GeneralSecurityException {
        int counter = ByteBuffer.wrap(set.ksn).getInt(8);
        byte[] key = set.initialKey;
        int register = 0;
        for (int bit = 1 << 31; bit != 0; bit >>>= 1) {
            if ((counter & bit) != 0) {
                register |= bit;
                key = crypt(7, true, key, null, derivationData(0x8000, 2, ByteBuffer.allocate(8).put(set.ksn, 4, 4).putInt(register).array()));
            }
        }
        return crypt(7, true, key, null, derivationData(usage, algorithm, Arrays.copyOfRange(set.ksn, 4, 12)));
    }

    private static byte[] derivationData(int usage, int algorithm, byte[] last8) {
        return ByteBuffer.allocate(16).put((byte) 1).put((byte) 1).putShort((short) usage).putShort((short) algorithm)
                .putShort((short) 128).put(last8).array();
    }

    private static int output(byte[] result, byte[] out, int[] outLen, KeySet set, byte[] outKsn, int[] ksnLen) {
        System.arraycopy(result, 0, out, 0, result.length);
        outLen[0] = result.length;
        System.arraycopy(set.ksn, 0, outKsn, 0, set.ksn.length);
        ksnLen[0] = set.ksn.length;
        return 0;
    }

    /** ANSI X9.19 (ISO 9797-1 MAC 3): single DES CBC-MAC under the left half, the last block decrypted under the right half and encrypted again. */
    private static byte[] retailMac(byte[] key, byte[] data, int len) throws GeneralSecurityException {
        byte[] left = Arrays.copyOf(key, 8);
        return ecb(left, crypt(1, false, Arrays.copyOfRange(key, 8, 16), null, cbcMac(2, left, data, len)));
    }

    /** The last cipher block of the zero-padded data (at least one block), CBC from a zero IV. */
    private static byte[] cbcMac(int algorithm, byte[] key, byte[] data, int len) throws GeneralSecurityException {
        int block = algorithm == 8 ? 16 : 8;
        byte[] padded = new byte[Math.max(block, (len + block - 1) / block * block)];
        System.arraycopy(data, 0, padded, 0, len);
        byte[] out = crypt(algorithm, true, key, null, padded);
        return Arrays.copyOfRange(out, out.length - block, out.length);
    }

    private static byte[] ecb(byte[] key, byte[] data) throws GeneralSecurityException {
        return crypt(1, true, key, null, data);
    }

    private static byte[] crypt(int algorithm, boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        String name = algorithm == 3 ? "SM4" : algorithm == 7 || algorithm == 8 ? "AES" : algorithm == 1 || algorithm == 2 ? "DESede" : null;
        if (name == null) {
            throw new GeneralSecurityException("algorithm " + algorithm);
        }
        if (name.equals("DESede")) {
            byte[] key24 = new byte[24];
            for (int i = 0; i < 24; i++) {
                key24[i] = key[i % key.length];
            }
            key = key24;
        }
        boolean cbc = algorithm == 2 || algorithm == 8;
        String transformation = name + (cbc ? "/CBC" : "/ECB") + "/NoPadding";
        Cipher cipher = name.equals("SM4") ? Cipher.getInstance(transformation, BC) : Cipher.getInstance(transformation);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (cbc) {
            cipher.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(Arrays.copyOf(iv == null ? new byte[0] : iv, cipher.getBlockSize())));
        } else {
            cipher.init(mode, new SecretKeySpec(key, name));
        }
        return cipher.doFinal(data);
    }

    /** The bytes XOR value: every byte, or only those at the given positions. */
    private static byte[] xor(byte[] data, int value, int... positions) {
        byte[] out = data.clone();
        if (positions.length == 0) {
            for (int i = 0; i < out.length; i++) {
                out[i] ^= (byte) value;
            }
        }
        for (int i : positions) {
            out[i] ^= (byte) value;
        }
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = a.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= b[i];
        }
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }
}
