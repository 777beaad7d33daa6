/*
 * Holds one secure-element session (an SEManager) in a static field and runs all key loading,
 * block encryption and MAC work through it by key type and slot number. Master and work keys are
 * checked against an optional check value and then written to the device: the old slot is deleted,
 * then the key is downloaded. The MAC helpers either combine blocks in Java and encrypt them one
 * at a time through calcDes, or hand the whole message to the device's own MAC calls. Every device
 * call dereferences mMaxqManager, so Maxq1850init (run by the private constructor behind
 * getInstance) must come first; otherwise a NullPointerException is thrown. A separate helper logs
 * Bundle contents with card fields hidden.
 */
package com.selderix.sdk.pinpad.utils;

import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Ped {
    /**
     * Prefix added to every log line written by this class.
     */
    private static final String TAG = "Ped===>";
    /**
     * The one device session that every method uses, static or not; set only by Maxq1850init.
     */
    private static SEManager mMaxqManager = null;
    /**
     * Cached singleton returned by getInstance.
     */
    private static Ped pinPad                 = null;

    /**
     * Lazily creates the instance, which opens the device once. Later calls return the same object
     * even after close, so reopening requires calling Maxq1850init directly.
     */
    public static Ped getInstance() {
        if (pinPad == null) {
            pinPad = new Ped();
        }
        return pinPad;
    }

    private Ped() {
        // The open result is ignored here; a failed open still leaves a non-null mMaxqManager,
        // whose later calls then report their own errors.
        Maxq1850init();
    }

    /**
     * Each call builds a new SEManager and replaces the field, then returns true only when open()
     * returns 0.
     */
    public static boolean Maxq1850init() {
        mMaxqManager = new SEManager();
        if (mMaxqManager.open() == 0) {
            return true;
        }
        return false;
    }

    public static void close() {
        // Only closes the session; the field and the singleton are kept.
        if (mMaxqManager != null) mMaxqManager.close();
    }

    /**
     * 密钥写入
     *
     * @param checkValue 校验值
     * @param isEncKey   为false时表示密钥明文下载，true时表示加密下载
     */
    public static int Selderix_PCIWriteMKey(int KeyType, int key_no, int tekId, int key_len, byte[] key_data, byte[] checkValue, boolean isEncKey, int cAlg) {
        // Writes a master key into slot key_no. Encrypted keys are first decrypted in the device
        // under transport key tekId, using the same key type. The decryption writes back into
        // key_data, so the caller's array holds the plain key afterwards, and that plain key is
        // what gets checked and downloaded. Returns 0 or a device code, -1024 on a check value
        // mismatch, or the decrypt error.
        int iRet;
        byte[] response = new byte[16];
        byte[] reslen = new byte[1];
        byte[] temp = new byte[16];
        byte[] checkValue2 = null;
        if (isEncKey) {
            // cAlg 2: AES, 1: SM4, otherwise DES
            if (cAlg == 2) {
                iRet = calcDes(KeyType, tekId, key_data.length, key_data, key_data, 0, 7);
            } else if (cAlg == 1) {
                iRet = calcDes(KeyType, tekId, key_data.length, key_data, key_data, 0, 3);
            } else {
                iRet = calcDes(KeyType, tekId, key_data.length, key_data, key_data, 0, 1);
            }
            if (iRet != 0) {
                return iRet;
            }
        }
        // 校验值检验
        if (checkValue != null && checkValue.length > 0 && cAlg != 2) {
            if (cAlg == 1) {
                checkValue2 = SM4.SM4EncryptECB(key_data, temp, temp.length);
            } else {
                checkValue2 = _3DES.ThreeDes_crypt16(key_data, temp);
            }
            if (Funs.comparabytes(checkValue, checkValue2, checkValue.length) != 0) {
                return -1024;
            }
        }
        logfile.printLog( TAG + "deleteKey start");
        // The delete result is only logged; iRet is overwritten by the download result below. The
        // 0 passed to downloadKey is used where pciWriteWorkKey passes the master key slot.
        iRet = mMaxqManager.deleteKey(KeyType, key_no, response, reslen);
        logfile.printLog( TAG + "deleteKey---" + iRet);
        logfile.printLog( TAG + "downloadKey start");
        iRet = mMaxqManager.downloadKey(KeyType, key_no, 0, key_data, key_len, response, reslen);
        logfile.printLog( TAG + "downloadKey---" + iRet);
        // 校验值检验
        if (checkValue != null && checkValue.length > 0 && cAlg == 2) {
            logfile.printLog( TAG + "Generate AES key check value");
            checkValue2 = new byte[16];
            iRet = calcDes(KeyType, key_no, 16, new byte[16], checkValue2, 1, 7);
            if (iRet != 0) {
                return iRet;
            }
            if (Funs.comparabytes(checkValue, checkValue2, checkValue.length) != 0) {
                return -1024;
            }
        }
        return iRet;
    }

    /**
     * 密钥写入
     *
     * @param checkValue 校验值
     * @param iCheckMode 校验模式
     */
    public int pciWriteWorkKey(int KeyType, int key_no, int key_len, byte[] key_data, int mkey_no, byte[] checkValue, int iCheckMode, int cAlg) {
        // Writes a work key encrypted under master key mkey_no. key_data stays encrypted and goes
        // to the device as is; a decrypted copy in plainKeyBuff is used only for the check value.
        logfile.printLog( TAG + "写工作密钥, cAlg:" + cAlg);
        int iRet;
        byte[] reslen = new byte[1];
        byte[] dStartValue = new byte[16];
        byte[] response = new byte[16];
        byte[] readCheckValue = null;
        // Master keys are looked up as key type 4, or 13 when cAlg is 2 (AES).
        int mainKeyType = 4;
        if (cAlg == 2) {
            mainKeyType = 13;
        }
        // The plain copy has the same length as the encrypted input, and its length chooses single
        // DES (8 bytes) or the 16-byte triple-DES routine below.
        byte[] plainKeyBuff = new byte[key_data.length];
        if (cAlg == 2) {
            iRet = calcDes(mainKeyType, mkey_no, key_data.length, key_data, plainKeyBuff, 0, 7);
        } else if (cAlg == 1) {
            iRet = calcDes(mainKeyType, mkey_no, key_data.length, key_data, plainKeyBuff, 0, 3);
        } else {
            iRet = calcDes(mainKeyType, mkey_no, key_data.length, key_data, plainKeyBuff, 0, 1);
        }
        if (iRet != 0) {
            return iRet;
        }
        // 校验值检验
        if (checkValue != null && checkValue.length > 0 && cAlg != 2) {
            if (cAlg == 1) {
                readCheckValue = SM4.SM4EncryptECB(plainKeyBuff, dStartValue, dStartValue.length);
            } else {
                if (plainKeyBuff.length == 8) {
                    readCheckValue = _3DES.des_Ecrypt(plainKeyBuff, dStartValue);
                } else {
                    readCheckValue = _3DES.ThreeDes_crypt16(plainKeyBuff, dStartValue);
                }
            }
            // For SM4 and DES a mismatch rejects the key only when iCheckMode is 1; other modes
            // compute the value and carry on.
            if (iCheckMode == 1 && Funs.comparabytes(checkValue, readCheckValue, checkValue.length) != 0) {
                return -1024;
            }
        }
        logfile.printLog( TAG + "deleteKey start");
        iRet = mMaxqManager.deleteKey(KeyType, key_no, response, reslen);
        logfile.printLog( TAG + "deleteKey:" + iRet);
        logfile.printLog( TAG + "downloadKeyEx start");
        // AES (7) and SM4 (3) use downloadKeyEx, naming the master key type and the algorithm,
        // with an 8-byte zero buffer. DES uses plain downloadKey with the master slot.
        if (cAlg == 2) {
            iRet = mMaxqManager.downloadKeyEx(KeyType, key_no, mainKeyType, mkey_no, 7, key_data, key_len, 0, new byte[8], 8, response, reslen);
        } else if (cAlg == 1) {
            iRet = mMaxqManager.downloadKeyEx(KeyType, key_no, mainKeyType, mkey_no, 3, key_data, key_len, 0, new byte[8], 8, response, reslen);
        } else {
            iRet = mMaxqManager.downloadKey(KeyType, key_no, mkey_no, key_data, key_len, response, reslen);
        }
        logfile.printLog( TAG + "downloadKey:" + iRet);
        // 校验值检验
        if (checkValue != null && checkValue.length > 0 && cAlg == 2) {
            logfile.printLog( TAG + "Generate AES key check value");
            readCheckValue = new byte[16];
            iRet = calcDes(KeyType, key_no, 16, new byte[16], readCheckValue, 1, 7);
            if (iRet != 0) {
                return iRet;
            }
            if (Funs.comparabytes(checkValue, readCheckValue, checkValue.length) != 0) {
                return -1024;
            }
        }
        return iRet;
    }

    // desMode 1 encrypts, any other value decrypts
    public static int calcDes(int KeyType, int key_no, int inlen, byte[] indata, byte[] desout, int desMode, int Algorithm) {
        logfile.printLog( TAG + "calcDes: keyType=" + KeyType + ", key_no=" + key_no + ", desMode=" + desMode + ", Algorithm=" + Algorithm);
        int iRet = -1;
        byte[] reslen = new byte[1];
        byte[] dStartValue = new byte[8];
        logfile.printLog( TAG + "calcDes start");
        if (Algorithm == 1 || Algorithm == 2) {
            if (desMode == 1) {
                iRet = mMaxqManager.encryptData(KeyType, key_no, Algorithm, dStartValue, dStartValue.length, 0, indata, inlen, desout, reslen);
            } else {
                iRet = mMaxqManager.decryptData(KeyType, key_no, Algorithm, dStartValue, dStartValue.length, 0, indata, inlen, desout, reslen);
            }
        } else if (Algorithm == 3) {
            if (desMode == 1) {
                iRet = mMaxqManager.encryptData(KeyType, key_no, 3, dStartValue, dStartValue.length, 0, indata, inlen, desout, reslen);
            } else {
                iRet = mMaxqManager.decryptData(KeyType, key_no, 3, dStartValue, dStartValue.length, 0, indata, inlen, desout, reslen);
            }
        } else if (Algorithm == 7 || Algorithm == 8) {
            if (desMode == 1) {
                iRet = mMaxqManager.encryptData(KeyType, key_no, Algorithm, dStartValue, dStartValue.length, 0, indata, inlen, desout, reslen);
            } else {
                iRet = mMaxqManager.decryptData(KeyType, key_no, Algorithm, dStartValue, dStartValue.length, 0, indata, inlen, desout, reslen);
            }
        }
        logfile.printLog( TAG + "calcDes:" + iRet);
        return iRet;
    }

    /**
     * Computes a DES MAC with an 8-byte block. mode 0 XORs all blocks and encrypts once. mode 1 is
     * a CBC chain. mode 17 is left to the device. mode 16 XORs, expands, then encrypts twice. mode
     * 2 is a single encrypt of the raw data. Other modes return -2.
     */
    public static int calcMac(int keyType, int keyIndex, int DataInLen, byte[] DataIn, byte[] MacOut, int mode) {
        logfile.printLog( TAG + "calcMac");
        int iRet = 0;
        byte buf[] = new byte[8];
        byte tmpbuf[] = new byte[8];
        // Eight spare zero bytes let the last partial block be read past DataInLen without going
        // out of bounds, which acts as zero padding.
        byte inbuf[] = new byte[DataInLen + 8];
        byte Macbuf[] = new byte[8];
        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
        int l;
        // l is the block count rounded up: DataInLen 13 gives l = 2, and bytes 13 to 15 read as
        // zero. DataInLen 0 gives l = 0, so mode 0 encrypts an all-zero block.
        if (DataInLen % 8 != 0) {
            l = DataInLen / 8 + 1;
        } else {
            l = DataInLen / 8;
        }
        if (mode == 0) {
            // XOR all blocks, then encrypt once
            Arrays.fill(buf, (byte) 0);
            for (int i = 0; i < l; i++) {
                for (int k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
            }
            logfile.printLog( TAG + "calcMac XOR:" + Funs.bytesToHexString(buf));
            iRet = calcDes(keyType, keyIndex, 8, buf, tmpbuf, 1, 1);
            if (iRet != 0) {
                return iRet;
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            return 0;
        } else if (mode == 1) {
            boolean andVer8 = false;
            // On Android 8 (API 26) and later the device's pciGetMac does the work with flag 0,
            // and keyType is not passed to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                andVer8 = true;
            }
            if (andVer8) {
                iRet = mMaxqManager.pciGetMac((byte) keyIndex, DataInLen, DataIn, MacOut, (byte) 0);
            } else {

                buf = new byte[8];
                tmpbuf = new byte[8];
                Arrays.fill(buf, (byte) 0);
                Arrays.fill(tmpbuf, (byte) 0);
                // Each round copies the previous ciphertext into buf, XORs in the next block and
                // encrypts. The first round starts from zeros, so block one is encrypted as is.
                // Example with two blocks: the MAC is E(E(B1) XOR B2).
                for (int i = 0; i < l; i++) {
                    System.arraycopy(tmpbuf, 0, buf, 0, 8);
                    for (int k = 0; k < 8; k++) {
                        buf[k] ^= inbuf[i * 8 + k];
                    }
                    logfile.printLog( TAG + "XOR:" + Funs.bytesToHexString(buf));
                    iRet = calcDes(keyType, keyIndex, 8, buf, tmpbuf, 1, 1);
                    if (iRet != 0) {
                        return iRet;
                    }
                }
                System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            }
            logfile.printLog( TAG + "calculateMAC:" + iRet);
            if (iRet == 0) logfile.printLog( TAG + "calculateMAC result data:" + Funs.bytesToHexString(MacOut));
            return iRet;
        } else if (mode == 17) {
            boolean andVer8 = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                andVer8 = true;
            }
            // Mode 17 uses pciGetMac flag 1 on newer Android, or calculateMAC with its own mode
            // arguments (1, 2) on older versions.
            if (andVer8) {
                iRet = mMaxqManager.pciGetMac((byte) keyIndex, DataInLen, DataIn, MacOut, (byte) 1);
            } else {
                iRet = mMaxqManager.calculateMAC(keyType, keyIndex, 1, 2, DataIn, DataInLen, MacOut, new byte[2]);
            }

            logfile.printLog( TAG + "calculateMAC:" + iRet);
            if (iRet == 0) logfile.printLog( TAG + "calculateMAC result data:" + Funs.bytesToHexString(MacOut));
            return iRet;
        } else if (mode == 16) {
            Arrays.fill(buf, (byte) 0);
            buf = new byte[8];
            tmpbuf = new byte[16];
            // First fold: XOR every 8-byte block into one 8-byte value.
            for (int i = 0; i < l; i++) {
                for (int k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
            }
            logfile.printLog( TAG + "calcMac XOR 1:" + Funs.bytesToHexString(buf));
            // Funs.BcdToAsc fills the 16-byte tmpbuf from the 8-byte XOR result. Its first half is
            // encrypted, the result is XORed with its second half, and that is encrypted again.
            Funs.BcdToAsc(tmpbuf, buf, 16);
            logfile.printLog( TAG + "calcMac BcdToAsc:" + Funs.bytesToHexString(tmpbuf));
            System.arraycopy(tmpbuf, 0, buf, 0, 8);
            iRet = calcDes(keyType, keyIndex, buf.length, buf, Macbuf, 1, 1);
            if (iRet != 0) {
                return iRet;
            }
            Arrays.fill(buf, (byte) 0);
            System.arraycopy(Macbuf, 0, buf, 0, 8);
            for (int k = 0; k < 8; k++) {
                buf[k] ^= tmpbuf[k + 8];
            }
            logfile.printLog( TAG + "calcMac XOR 2:" + Funs.bytesToHexString(buf));
            Arrays.fill(Macbuf, (byte) 0);
            iRet = calcDes(keyType, keyIndex, buf.length, buf, Macbuf, 1, 1);
            if (iRet != 0) {
                return iRet;
            }
            logfile.printLog( TAG + "calcMac BcdToAsc DES 2:" + Funs.bytesToHexString(Macbuf));
            // MacOut.length bytes are copied from an 8-byte buffer, so MacOut longer than 8 throws
            // ArrayIndexOutOfBoundsException.
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return 0;
        } else if (mode == 2) {
            // Mode 2 encrypts the whole input in one device call and returns the leading
            // MacOut.length bytes of an 8-byte buffer.
            iRet = calcDes(keyType, keyIndex, DataInLen, DataIn, Macbuf, 1, 1);
            if (iRet == 0) System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return iRet;
        } else {
            return -2;
        }
    }

    /**
     * AES version of calcMac. It uses 16-byte blocks and Algorithm 7, and has modes 0, 16, 2 and 7
     * but no CBC mode 1; any other mode returns -2.
     */
    public static int calcMac_AES(int keyType, int keyIndex, int DataInLen, byte[] DataIn, byte[] MacOut, int mode) {
        logfile.printLog( TAG + "calcMac_AES");
        int iRet;
        byte buf[] = new byte[16];
        byte tmpbuf[] = new byte[16];
        byte inbuf[] = new byte[DataInLen + 16];
        byte Macbuf[] = new byte[16];
        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
        int l;
        if (DataInLen % 16 != 0) {
            l = DataInLen / 16 + 1;
        } else {
            l = DataInLen / 16;
        }
        if (mode == 0) {
            Arrays.fill(buf, (byte) 0);
            for (int i = 0; i < l; i++) {
                for (int k = 0; k < 16; k++) {
                    buf[k] ^= inbuf[i * 16 + k];
                }
            }
            logfile.printLog( TAG + "calcMac XOR:" + Funs.bytesToHexString(buf));
            iRet = calcDes(keyType, keyIndex, 16, buf, tmpbuf, 1, 7);
            if (iRet != 0) {
                return iRet;
            }
            // Only 8 of the 16 encrypted bytes go to MacOut in mode 0.
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            return 0;
        } else if (mode == 16) {
            Arrays.fill(buf, (byte) 0);
            buf = new byte[16];
            tmpbuf = new byte[32];
            for (int i = 0; i < l; i++) {
                for (int k = 0; k < 16; k++) {
                    buf[k] ^= inbuf[i * 16 + k];
                }
            }
            logfile.printLog( TAG + "calcMac XOR 1:" + Funs.bytesToHexString(buf));
            // The 16-byte XOR is expanded into 32 bytes. The two halves play the same roles as the
            // two 8-byte halves in calcMac mode 16.
            Funs.BcdToAsc(tmpbuf, buf, 32);
            logfile.printLog( TAG + "calcMac BcdToAsc:" + Funs.bytesToHexString(tmpbuf));
            System.arraycopy(tmpbuf, 0, buf, 0, 16);
            iRet = calcDes(keyType, keyIndex, buf.length, buf, Macbuf, 1, 7);
            if (iRet != 0) {
                return iRet;
            }
            Arrays.fill(buf, (byte) 0);
            System.arraycopy(Macbuf, 0, buf, 0, 16);
            logfile.printLog( TAG + "calcMac XOR 2:" + Funs.bytesToHexString(buf));
            logfile.printLog( TAG + "calcMac XOR 3:" + Funs.bytesToHexString(tmpbuf));
            for (int k = 0; k < 16; k++) {
                buf[k] ^= tmpbuf[k + 16];
            }
            logfile.printLog( TAG + "calcMac XOR 2:" + Funs.bytesToHexString(buf));
            Arrays.fill(Macbuf, (byte) 0);
            iRet = calcDes(keyType, keyIndex, buf.length, buf, Macbuf, 1, 7);
            logfile.printLog( TAG + "calcMac BcdToAsc DES 2:" + Funs.bytesToHexString(Macbuf));
            if (iRet != 0) {
                return iRet;
            }
            // MacOut may take at most 16 bytes here, the size of Macbuf.
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return 0;
        } else if (mode == 2) {
            iRet = calcDes(keyType, keyIndex, DataInLen, DataIn, Macbuf, 1, 7);
            if (iRet == 0) System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return iRet;
        } else if (mode == 7) {
            // Mode 7 gives the whole message to the device with pciGetMac flag 4; keyType is not
            // used there.
            iRet = mMaxqManager.pciGetMac((byte) keyIndex, DataInLen, DataIn, MacOut, (byte) 4);
            logfile.printLog( TAG + "pciGetMac mode->0x04:" + iRet);
            if (iRet == 0) logfile.printLog( TAG + "pciGetMac result:" + Funs.bytesToHexString(MacOut));
            return iRet;

        } else {
            return -2;
        }
    }

    /**
     * SM4 version of the same MAC shapes, with 16-byte blocks and Algorithm 3. It has modes 0, 16
     * and 2; any other mode returns -2.
     */
    public static int calcMac_SM4(int keyType, int keyIndex, int DataInLen, byte[] DataIn, byte[] MacOut, int mode) {
        logfile.printLog( TAG + "calcMac_SM4");
        int iRet;
        byte buf[] = new byte[16];
        byte tmpbuf[] = new byte[16];
        byte inbuf[] = new byte[DataInLen + 16];
        byte Macbuf[] = new byte[16];
        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
        int l;
        if (DataInLen % 16 != 0) {
            l = DataInLen / 16 + 1;
        } else {
            l = DataInLen / 16;
        }
        if (mode == 0) {
            Arrays.fill(buf, (byte) 0);
            for (int i = 0; i < l; i++) {
                for (int k = 0; k < 16; k++) {
                    buf[k] ^= inbuf[i * 16 + k];
                }
            }
            logfile.printLog( TAG + "calcMac XOR:" + Funs.bytesToHexString(buf));
            iRet = calcDes(keyType, keyIndex, 16, buf, tmpbuf, 1, 3);
            if (iRet != 0) {
                return iRet;
            }
            // As with AES, mode 0 keeps only the first 8 bytes of the 16-byte result.
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            return 0;
        } else if (mode == 16) {
            Arrays.fill(buf, (byte) 0);
            buf = new byte[16];
            tmpbuf = new byte[32];
            for (int i = 0; i < l; i++) {
                for (int k = 0; k < 16; k++) {
                    buf[k] ^= inbuf[i * 16 + k];
                }
            }
            logfile.printLog( TAG + "calcMac XOR 1:" + Funs.bytesToHexString(buf));
            Funs.BcdToAsc(tmpbuf, buf, 32);
            logfile.printLog( TAG + "calcMac BcdToAsc:" + Funs.bytesToHexString(tmpbuf));
            System.arraycopy(tmpbuf, 0, buf, 0, 16);
            iRet = calcDes(keyType, keyIndex, buf.length, buf, Macbuf, 1, 3);
            if (iRet != 0) {
                return iRet;
            }
            Arrays.fill(buf, (byte) 0);
            System.arraycopy(Macbuf, 0, buf, 0, 16);
            logfile.printLog( TAG + "calcMac XOR 2:" + Funs.bytesToHexString(buf));
            logfile.printLog( TAG + "calcMac XOR 3:" + Funs.bytesToHexString(tmpbuf));
            for (int k = 0; k < 16; k++) {
                // The encrypted first half is XORed with the second 16 bytes of the 32-byte
                // expansion before the final encryption.
                buf[k] ^= tmpbuf[k + 16];
            }
            logfile.printLog( TAG + "calcMac XOR 4:" + Funs.bytesToHexString(buf));
            Arrays.fill(Macbuf, (byte) 0);
            iRet = calcDes(keyType, keyIndex, buf.length, buf, Macbuf, 1, 3);
            logfile.printLog( TAG + "calcMac BcdToAsc DES 2:" + Funs.bytesToHexString(Macbuf));
            if (iRet != 0) {
                return iRet;
            }
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return 0;
        } else if (mode == 2) {
            // One device encryption of the raw input. Copying to MacOut happens only on success,
            // and at most 16 bytes fit.
            iRet = calcDes(keyType, keyIndex, DataInLen, DataIn, Macbuf, 1, 3);
            if (iRet == 0) System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return iRet;
        } else {
            return -2;
        }
    }

    /**
     * Logs a Bundle as one map line under tag. Keys are matched without regard to case. Values
     * under PAN, CARD_NO and CARDNO go through logfile.getPan, while TRACK2 and EXPIRED_DATE are
     * replaced with empty strings. A null bundle logs nothing.
     */
    public static void getBundleStringLogOut(String tag, Bundle bundle) {
        if (bundle != null) {
            try {
                Set<String> ketSet = bundle.keySet();
                Map<String, Object> map = new HashMap<>();

                for (String key : ketSet) {
                    // A failure on one key, such as a null card-number value whose toString
                    // throws, prints the stack trace and leaves that key out, while the other keys
                    // are still logged.
                    try {
                        // card numbers are masked, track 2 and expiry date are blanked
                        if (TextUtils.equals("PAN", key.toUpperCase())
                                || TextUtils.equals("CARD_NO", key.toUpperCase())
                                || TextUtils.equals("CARDNO", key.toUpperCase())
                        ) {
                            map.put(key, logfile.getPan(bundle.get(key).toString()));
                        } else if (TextUtils.equals("TRACK2", key.toUpperCase())
                                || TextUtils.equals("EXPIRED_DATE", key.toUpperCase())) {
                            map.put(key, "");
                        } else {
                            map.put(key, bundle.get(key));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                logfile.printLog(tag + ":" + map.toString());
            } catch (Exception e) {
                // Any failure outside the per-key loop logs only the exception message under the
                // tag.
                logfile.printLog(tag + ":" + e.getMessage());
            }
        }
    }
}
