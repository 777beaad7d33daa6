package com.selderix.sdk.pinpad.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple DES in ECB mode without padding, for key check values. Data is a whole number of
 * 8-byte blocks; null on any failure.
 */
public class _3DES {

    /** Triple DES: a 16-byte key is used as K1 K2 K1, a 24-byte key as it is, an 8-byte key as single DES. */
    public static byte[] ThreeDes_crypt16(byte[] key16, byte[] data) {
        byte[] key24 = new byte[24];
        for (int i = 0; i < 24; i++) {
            key24[i] = key16[i % key16.length];
        }
        return crypt("DESede", key24, data);
    }

    public static byte[] des_Ecrypt(byte[] key8, byte[] data) {
        return crypt("DES", key8, data);
    }

    private static byte[] crypt(String algorithm, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
