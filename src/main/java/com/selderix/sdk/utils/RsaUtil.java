package com.selderix.sdk.utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key-exchange tokens' cryptography: the host's RSA public key, a random double-length 3DES
 * key that travels under it (kept for the host's answer, which comes encrypted under it), CRC-32
 * and the count of encryptions made since the last key was loaded. Data is hex throughout.
 */
public class RsaUtil {
    private static PublicKey publicKey;
    private static byte[] doubleRomKey;
    private static int cipherCounter;

    public static boolean LoadPublicKey(String modulusHex, String exponentHex) {
        try {
            publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(modulusHex, 16), new BigInteger(exponentHex, 16)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A new random 16-byte key, kept for the next calls. */
    public static String generateDoubleRomKeyPlain() {
        doubleRomKey = new byte[16];
        new SecureRandom().nextBytes(doubleRomKey);
        return BytesUtil.bytes2HexString(doubleRomKey);
    }

    /** RSA (PKCS#1 v1.5 padding) under the loaded public key; null when there is none or it fails. */
    public static String encrptWithPublicKey(String hex) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return BytesUtil.bytes2HexString(cipher.doFinal(BytesUtil.hexString2Bytes(hex)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The random key's check value: the first 3 bytes of eight zero bytes encrypted under it. */
    public static String getDoubleRomKeyPlainCheckValue() {
        return BytesUtil.bytes2HexString(des3(Cipher.ENCRYPT_MODE, new byte[8])).substring(0, 6);
    }

    /** 3DES ECB decryption under the random key; null before there is one. */
    public static String decryptDataWithDoubleRomKeyPlain(String hex) {
        byte[] plain = des3(Cipher.DECRYPT_MODE, BytesUtil.hexString2Bytes(hex));
        return plain == null ? null : BytesUtil.bytes2HexString(plain);
    }

    /** CRC-32 of the bytes the hex stands for, as 8 upper-case hex digits. */
    public static String getCRC32(String hex) {
        CRC32 crc = new CRC32();
        crc.update(BytesUtil.hexString2Bytes(hex));
        return String.format("%08X", crc.getValue());
    }

    /** Counts one more encryption under the current key and gives the count in 7 digits. */
    public static String GetCipherCounter() {
        return String.format("%07d", ++cipherCounter);
    }

    public static void ResetCipherCounter() {
        cipherCounter = 0;
    }

    private static byte[] des3(int mode, byte[] data) {
        try {
            byte[] key24 = new byte[24];
            for (int i = 0; i < 24; i++) {
                key24[i] = doubleRomKey[i % 16];
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
