package com.selderix.sdk.pinpad.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (GB/T 32907) in ECB mode without padding, by BouncyCastle's engine.
 */
public class SM4 {

    /** Encrypts the first len bytes of data (a whole number of 16-byte blocks) under the 16-byte key. */
    public static byte[] SM4EncryptECB(byte[] key, byte[] data, int len) {
        SM4Engine engine = new SM4Engine();
        engine.init(true, new KeyParameter(key));
        byte[] out = new byte[len];
        for (int i = 0; i < len; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }
}
