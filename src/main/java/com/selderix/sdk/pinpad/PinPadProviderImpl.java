/*
 * Exposes the terminal's secure element as one shared object for loading, deleting, probing and
 * using keys, running DUKPT operations and collecting PIN blocks, mostly by forwarding to
 * SEManager or the Ped helper. The static mAlg set by setKeyAlgorithm decides how logical key
 * types 0–4 become SE key types, which MAC routine runs and which PIN defaults apply, so it should
 * be set before keys are loaded or used. Most calls record their outcome in the static
 * lastErrorCode, which getLastErrorCode returns. PIN entry is asynchronous: SEManager reports
 * events to a callback that turns them into PinInputListener calls.
 */
package com.selderix.sdk.pinpad;

import android.device.DeviceManager;
import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IInputActionListener;
import android.os.RemoteException;
import android.text.TextUtils;

import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;
import com.selderix.sdk.utils.SystemProperties;

import java.lang.reflect.Method;

/**
 * Keeps no per-instance key state besides the LogOutEnable flag; the algorithm choice, the shared
 * SEManager and the last error are static, so every holder of an instance reads and changes the
 * same values.
 */
public class PinPadProviderImpl {

    private static final String TAG = PinPadProviderImpl.class.getSimpleName() + "==>";

    /**
     * Created on the first getInstance call and returned by every later one while it stays
     * non-null.
     */
    public static PinPadProviderImpl pinPadProvider = null;
    /**
     * Shared manager used by most SE calls and by all three PIN entry methods, which recreate it
     * if it is null; genKeyHashValue and downloadKeyDukptByPrvDec build their own SEManager
     * instead.
     */
    public static SEManager mSeManager = null;

    /**
     * 0 after a successful SE call, -1 when a wrapper rejects its own arguments, otherwise the raw
     * code from SEManager or Ped. The PIN callbacks also store event types here (for example 16 or
     * 17), so after a PIN session it may hold an event type rather than an error.
     */
    public static int lastErrorCode = 0;

    // 0 = DES, 1 = SM4, 2 = AES
    public static int mAlg=0;

    /**
     * Gates only the extra request-bundle dumps at the start of GetDukptPinBlock and
     * GetDukptAesPinBlock; all other logging runs regardless of it.
     */
    public boolean LogOutEnable=false;

    /**
     * Checks both statics independently, so a call also recreates the shared SEManager if
     * mSeManager was set to null while the singleton survived.
     */
    public static PinPadProviderImpl getInstance() {
        if (pinPadProvider == null) {
            pinPadProvider = new PinPadProviderImpl();
        }
        if (mSeManager == null) {
            mSeManager = new SEManager();
        }
        return pinPadProvider;
    }

    public void LogOutEnable(boolean enable){
        logfile.printLog(TAG + "LogOutEnable:"+enable);
        LogOutEnable=enable;
    }

    /**
     * No range check is made. Any value other than 2 selects the non-AES key types everywhere; in
     * calcMAC a value outside 0–2 matches no MAC routine, so that call returns null with
     * lastErrorCode -1.
     */
    public void setKeyAlgorithm(int algorithm){
        logfile.printLog(TAG + "setKeyAlgorithm() start:");
        logfile.printLog(TAG + "setKeyAlgorithm() ->algorithm:" + algorithm);
        mAlg=algorithm;
    }


    /**
     * Writes a plaintext transport key into slot keyId (1–150) through Ped's master-key write with
     * parent index 0 and the encrypted flag false, the same call shape loadMainKey uses.
     * checkValue may be null; it is only logged here and passed through unchanged. Returns true
     * only when the write returns 0.
     */
    public boolean loadTEK(int keyId, byte[] keyValue,byte[]checkValue) {
        logfile.printLog(TAG + "loadTEK() start:keyId=" + keyId);
        if (checkValue==null){
            logfile.printLog(TAG + "checkValue is null");
        }else {
            logfile.printLog(TAG + "loadTEK() ->checkValue:"+Funs.bytesToHexString(checkValue));
        }
        // The bounds are inclusive: keyId 1 and 150 pass, 0 and 151 fail before any SE access.
        if (keyId < 1 || keyId > 150) {
            lastErrorCode = -1;
            return false;
        }
        if (null == keyValue || keyValue.length == 0) {
            lastErrorCode=-1;
            return false;
        }
        // Type 13 when mAlg is 2 (AES) and 4 for every other value, including 1 (SM4); mAlg itself
        // is also handed to the write as its last argument.
        final int KeyType = (mAlg==2) ? 13 : 4;
        int ret = Ped.getInstance().Selderix_PCIWriteMKey(KeyType, keyId, 0, keyValue.length, keyValue,checkValue,false,mAlg);
        lastErrorCode=ret;
        logfile.printLog(TAG + "Selderix_PCIWriteMKey:"+ret);
        return (ret == 0) ? true : false;
    }

    /**
     * Loads a main key delivered under an already-loaded transport key: unlike loadTEK and
     * loadMainKey it passes tek_id as the parent index and the flag true. Only smk_id is
     * bounds-checked; tek_id goes to the SE unchecked.
     */
    public boolean loadEncryptMainKey(int tek_id, int smk_id, byte[] encrypMk, byte[] checkValue) {
        logfile.printLog(TAG + "loadEncryptMainKey() start ->tekId:"+tek_id+", keyId:" + smk_id);
        // The key data check comes before the index check here, the reverse of loadTEK; either
        // failure returns false with -1.
        if (null == encrypMk || encrypMk.length <= 0) {
            lastErrorCode=-1;
            logfile.printLog(TAG + "KEY IS NULL");
            return false;
        }
        if ( smk_id < 1 || smk_id > 150 ) {
            lastErrorCode=-1;
            logfile.printLog(TAG + "keyId IS WRONG");
            return  false;
        }
        if ( checkValue == null){
            logfile.printLog(TAG + "checkValue is null");
        }else{
            logfile.printLog(TAG + "loadEncryptMainKey() ->checkValue:"+Funs.bytesToHexString(checkValue));
        }
        int mainKeyType = (mAlg==2) ? 13 : 4;
        int ret = Ped.getInstance().Selderix_PCIWriteMKey(mainKeyType, smk_id, tek_id, encrypMk.length, encrypMk, checkValue,true,mAlg);
        logfile.printLog(TAG + "Selderix_PCIWriteMKey:"+ret);
        lastErrorCode=ret;
        return ( 0 == ret ) ? true : false;
    }

    /**
     * Loads a plaintext main key into slot smk_id (1–150) with parent 0 and the encrypted flag
     * false, using type 13 under AES and 4 otherwise.
     */
    public boolean loadMainKey(int smk_id, byte[] mk, byte[] checkValue) {
        logfile.printLog(TAG + "loadMainKey() ->keyId:"+smk_id);
        if (mk == null || mk.length <= 0) {
            lastErrorCode=-1;
            logfile.printLog(TAG + "The key data is null");
            return false;
        }
        // A null check value sets -1 but does not stop the load; if the index check passes, the
        // write's return code replaces that -1, so the final lastErrorCode reflects the write.
        if (checkValue == null){
            lastErrorCode=-1;
            logfile.printLog(TAG + "checkValue is null");
        }else{
            logfile.printLog(TAG + "loadPlainMainKey() ->checkValue:"+Funs.bytesToHexString(checkValue));
        }
        if (smk_id < 1 || smk_id > 150) {
            lastErrorCode=-1;
            return false;
        }

        int mainKeyType = (mAlg==2) ? 13 : 4;
        int ret = Ped.getInstance().Selderix_PCIWriteMKey(mainKeyType, smk_id, 0, mk.length, mk, checkValue,false,mAlg);
        logfile.printLog(TAG + "Selderix_PCIWriteMKey:"+ret);
        lastErrorCode=ret;
        return (0 == ret) ? true : false;
    }

    /**
     * Loads a work key into slot swk_id (1–150) under main key smk_id. type picks the logical work
     * key kind 1–4, translated below for the current algorithm; anything else returns false with
     * -1. smk_id is not bounds-checked here.
     */
    public boolean loadWorkKey(int type, int smk_id, int swk_id, byte[] Value,byte[]checkValue) {
        logfile.printLog(TAG + "loadWorkKey() start");
        logfile.printLog(TAG + "loadWorkKey()->keyType:"+type+", mkId:"+smk_id+", wkId:"+swk_id);

        if ( null == Value || Value.length == 0) {
            lastErrorCode=-1;
            logfile.printLog(TAG + "key is is null");
            return false;
        }

        if ( swk_id < 1 || swk_id > 150 ){
            lastErrorCode=-1;
            logfile.printLog(TAG + "key index need to be 1-150");
            return false;
        }

        if ( checkValue == null){
            logfile.printLog(TAG + "checkValue is null");
        }else{
            logfile.printLog(TAG + "checkValue:"+ BytesUtil.bytes2HexString(checkValue));
        }

        logfile.printLog(TAG + "key length:"+ Value.length);

        // map the logical work key type (1..4) to the SE key type for the current algorithm
        int workKeyType;

        // Example: type 2 becomes 11 when mAlg is 2 and 2 otherwise; types 3 and 4 both become 10
        // or 1, so they share one SE type and one set of slots.
        if (mAlg == 2){
              if(1 == type){
                  workKeyType = 12;
              }else
                if(2 == type){
                    workKeyType = 11;
                }else
                if(3 == type || 4 == type){
                    workKeyType = 10;
                }else{
                    lastErrorCode=-1;
                    return false;
                }
        }else{
            if(1 == type){
                workKeyType = 3;
            }else
            if(2 == type){
                workKeyType = 2;
            }else
            if(3 == type || 4 == type){
                workKeyType = 1;
            }else{
                lastErrorCode=-1;
                return false;
            }
        }

        // The work key goes in with main key index smk_id as its parent; the constant 1 and mAlg
        // are passed unchanged, and the result is true only for a return of 0.
        int ret = Ped.getInstance().pciWriteWorkKey(workKeyType, swk_id, Value.length, Value, smk_id, checkValue,1,mAlg);
        lastErrorCode=ret;
        return (0 == ret) ? true : false;
    }

    /**
     * Installs a key given as a TR-31 block carried in keyData. Both type arguments use the
     * non-AES translation whatever mAlg holds: 0→4, 1→3, 2→2, 3 or 4→1, any other value returns
     * false with -1. Any existing key at the target slot is deleted first, then the mapped types
     * are written into the bundle and the whole bundle goes to writeSKeyTR31, whose code becomes
     * the result.
     */
    public boolean downloadKeyTR31(int mKeyType, int sKeyType, Bundle keyData) {
        logfile.printLog(TAG + "downloadKeyTR31: mKeyType=" + mKeyType + ",wKeyType=" + sKeyType);

        if (mKeyType == 0) {
            mKeyType = 4;
        } else if (1 == mKeyType) {
            mKeyType = 3;
        } else if (2 == mKeyType) {
            mKeyType = 2;
        } else if (3 == mKeyType || 4 == mKeyType) {
            mKeyType = 1;
        } else {
            lastErrorCode = -1;
            logfile.printLog(TAG + "main key type invalid");
            return false;
        }

        if (sKeyType == 0) {
            sKeyType = 4;
        } else if (1 == sKeyType) {
            sKeyType = 3;
        } else if (2 == sKeyType) {
            sKeyType = 2;
        } else if (3 == sKeyType || 4 == sKeyType) {
            sKeyType = 1;
        } else {
            lastErrorCode = -1;
            logfile.printLog(TAG + "work key type invalid");
            return false;
        }

        // A bundle without "sKeyNo" targets slot 0 for the delete, since getInt falls back to
        // 0x00.
        int wKeyId = keyData.getInt("sKeyNo", 0x00);
        logfile.printLog(TAG + "deleteKey:" + sKeyType);

        byte[] responseLen = new byte[1];
        byte[] responseData = new byte[16];

        // The delete result is only logged: a missing key or any delete failure does not stop the
        // TR-31 write, and ret is then overwritten by that write's code.
        int ret = mSeManager.deleteKey(sKeyType, wKeyId, responseData, responseLen);
        logfile.printLog(TAG + "deleteKey:" + ret);

        // These puts change the caller's Bundle in place, replacing any keyUsage or sKeyUsage the
        // caller set with the translated SE types; the caller sees them after the call returns.
        keyData.putInt("keyUsage", mKeyType);
        keyData.putInt("sKeyUsage", sKeyType);

        Ped.getBundleStringLogOut(TAG + "writeSKeyTR31", keyData);

        ret = mSeManager.writeSKeyTR31(keyData);

        logfile.printLog(TAG + "writeSKeyTR31:" + ret);

        lastErrorCode = ret;

        return (ret == 0) ? true : false;
    }

    /**
     * Tests whether a key is present by running an 8-byte zero block through calcDes with that
     * key; a return of 0 counts as present. Any non-zero code, whatever its cause, yields false
     * and is kept in lastErrorCode. keyIndex is not bounds-checked.
     */
    public boolean isKeyExist(int keyType, int keyIndex) {
        logfile.printLog(TAG + "isKeyExist()->keyType:"+keyType+", keyId:"+keyIndex);
        byte[] DataIn = new byte[8];
        byte[] Response = new byte[16];
        // Type 0 asks about a main key and maps to 13 under AES or 4 otherwise; types 1–4 go
        // through the work key mapping below, and other values return false with -1 without
        // touching the SE.
        if (keyType == 0) {
            int iKeyType = (mAlg==2) ? 13 : 4;
            int ret = Ped.getInstance().calcDes(iKeyType, keyIndex, 8, DataIn, Response, 1,1);
            logfile.printLog(TAG + "isKeyExist -----------mKeyIdx:" + keyIndex + "-ret =>" + ret);
            lastErrorCode=ret;
            if ( ret == 0 ){
                logfile.printLog(Funs.bytesToHexString(Response));
            }
            return (ret == 0) ? true : false;
        }else{
            logfile.printLog(TAG + "isKeyExist -----------mKeyIdx:" + keyIndex + " keyType =>" + keyType);
            if (mAlg==2){
                if (1 == keyType ) {
                    keyType = 12;
                } else if (2 == keyType ) {
                    keyType = 11;
                } else if (3 == keyType || 4 == keyType ) {
                    keyType = 10;
                }else{
                    lastErrorCode = -1;
                    return false;
                }
            }else{
                if (1 == keyType ) {
                    keyType = 3;
                } else if (2 == keyType ) {
                    keyType = 2;
                } else if (3 == keyType || 4 == keyType ) {
                    keyType = 1;
                }else{
                    lastErrorCode = -1;
                    return false;
                }
            }

            // Same probe arguments as the main key branch (flags 1 and 1), so main and work keys
            // are tested with the same operation.
            int ret = Ped.getInstance().calcDes(keyType, keyIndex, 8, DataIn, Response, 1,1);
            logfile.printLog(TAG + "isKeyExist -----------mKeyIdx:" + keyIndex + "-ret =>" + ret);
            lastErrorCode = ret;
            if ( ret == 0 ) {
                logfile.printLog(Funs.bytesToHexString(Response));
            }
            return (ret == 0) ? true : false;
        }
    }

    /**
     * Removes a key by logical type: 0 is the main key type, 1–4 the work key kinds, mapped per
     * mAlg exactly as in calculateDes. An unknown type returns -99 while storing -1 in
     * lastErrorCode; otherwise the SE's return code is returned directly and lastErrorCode is left
     * as it was.
     */
    public int deleteKey(int keyType, int keyId) {
        logfile.printLog(TAG + "clearKey() start: keyType=" + keyType + ", keyId=" + keyId);
        // Response buffers for the SE call, 16 bytes of data and a 2-byte length; their contents
        // are not read back.
        byte[] DataIn = new byte[16];
        byte[] DataInLen = new byte[2];

        if (mAlg == 2){
            if (keyType == 0) {
                keyType = 13;
            } else if (1 == keyType ) {
                keyType = 12;
            } else if (2 == keyType ) {
                keyType = 11;
            } else if (3 == keyType || 4 == keyType ) {
                keyType = 10;
            } else {
                lastErrorCode=-1;
                return  -99;
            }
        }else{
            if (keyType == 0) {
                keyType = 4;
            } else if (1 == keyType ) {
                keyType = 3;
            } else if (2 == keyType ) {
                keyType = 2;
            } else if (3 == keyType || 4 == keyType ) {
                keyType = 1;
            } else {
                lastErrorCode=-1;
                return  -99;
            }
        }
        logfile.printLog(TAG + "deleteKey:" + keyType);
        int ret =   mSeManager.deleteKey(keyType, keyId, DataIn, DataInLen);
        logfile.printLog(TAG + "deleteKey:" + ret);
        return ret;
    }

    /**
     * The field is static, so this is the code from the most recent call that recorded one, on any
     * instance.
     */
    public int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Derives a new work key in three steps: diversifyingData is hex-decoded and processed by
     * calculateDes mode 0 under the logical type 2 key at sourceKeyIndex, that result is processed
     * again under the main key at masterKeyIndex, and the output is loaded by loadWorkKey as a
     * type 2 key at destKeyIndex under the same main key. Example: a 32-character hex string gives
     * 16 bytes, so both intermediate buffers are 16 bytes. Returns the first non-zero calculateDes
     * code, -1 if the load fails, else 0.
     */
    public int diversifiedKey(int masterKeyIndex, int sourceKeyIndex, int destKeyIndex, String diversifyingData) {
        logfile.printLog(TAG + "diversifiedKe, sourceKeyInde:" + sourceKeyIndex + ", destKeyIndex:" + destKeyIndex + ", diversifyingData:" + diversifyingData);
        // logical PIN key type; calculateDes and loadWorkKey map it for the current algorithm
        int _keyType = 2;

        byte[] diversifyingDataBuff = BytesUtil.hexString2Bytes(diversifyingData);
        byte[] newKeyBuff = new byte[diversifyingDataBuff.length];
        // Both calculateDes calls use mode 0 and calcFlag 0x01, which calculateDes turns into
        // calcDes flags 1 and 1, so the source-key and main-key steps run the same operation.
        int iRet = calculateDes(0, 0x01, _keyType, sourceKeyIndex, diversifyingDataBuff, newKeyBuff);
        lastErrorCode = iRet;
        if (iRet != 0) {
            return iRet;
        }
        logfile.printLog(TAG + "newKeyBuff length:" + newKeyBuff.length);

        byte[] newKeyENCBuff = new byte[newKeyBuff.length];

        iRet = calculateDes(0, 0x01, 0, masterKeyIndex, newKeyBuff, newKeyENCBuff);
        lastErrorCode = iRet;
        if (iRet != 0) {
            return iRet;
        }
        logfile.printLog(TAG + "newKeyENCBuff length:" + newKeyENCBuff.length);
        // No check value is supplied. On failure loadWorkKey has already stored its own code or -1
        // in lastErrorCode; this method returns -1 regardless of which.
        boolean bRet = loadWorkKey(_keyType, masterKeyIndex, destKeyIndex, newKeyENCBuff,null);
        return (bRet) ? 0 : -1;
    }


    /**
     * Calls SEManager.genKeyHashValue through reflection on a fresh SEManager instance and stores
     * the outcome in lastErrorCode; ResponseData and ResLen are filled by the SE.
     */
    public int genKeyHashValue( int KeyUsage, int KeyNo, byte[] DataIn, int DataInLen, byte[] ResponseData, byte[] ResLen){
        SEManager manager = new SEManager();
        int ret = -1;
        // ResLen[0] is read for the log before the try block, so ResLen must be non-null with at
        // least one element or the call throws instead of returning -1.
        logfile.printLog(TAG + "genKeyHashValue, DataInLen:" + DataInLen +
                ", ResLen:" + ResLen[0]);
        try {
            // Looked up by class name and exact parameter types at run time; if the device's
            // SEManager lacks this method or the call throws, the exception is logged and -1 is
            // returned and stored.
            Class clazz = Class.forName("android.device.SEManager");
            Method method = clazz.getMethod("genKeyHashValue", int.class,int.class, byte[].class, int.class, byte[].class, byte[].class);
            ret=(int)method.invoke(manager,KeyUsage,KeyNo,DataIn,DataInLen,ResponseData,ResLen);
            logfile.printLog(TAG + "genKeyHashValue:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "genKeyHashValue:" + e.getMessage());
        }
        lastErrorCode= ret;
        return ret;
    }


    /**
     * Passes a DUKPT initial key set (BDK, KSN, IPEK with their lengths) to slot keyIndex. Null
     * arrays are only logged, not rejected, and the length arguments are passed as given rather
     * than taken from the arrays. The SE code is stored and returned.
     */
    public int downloadKeyDukpt(int keyIndex, byte[] Bdk, int BdkLen, byte[] Ksn, int KsnLen, byte[] bsIpek, int bsIpeklength) {
        logfile.printLog(TAG + "downloadKeyDukpt, keyIndex\uff1a" + keyIndex);
        if (Bdk == null) {
            logfile.printLog(TAG + "downloadKeyDukpt, Bdk\uff1aNULL");
        }
        if (Ksn == null) {
            logfile.printLog(TAG + "downloadKeyDukpt, Ksn\uff1aNULL");
        }
        if (bsIpek == null) {
            logfile.printLog(TAG + "downloadKeyDukpt, bsIpek\uff1aNULL");
        }
        int ret= mSeManager.downloadKeyDukpt(keyIndex, Bdk, BdkLen, Ksn, KsnLen, bsIpek, bsIpeklength);
        logfile.printLog(TAG + "downloadKeyDukpt:" + ret);
        lastErrorCode = ret;
        return ret;
    }


    /**
     * AES counterpart of downloadKeyDukpt with the extra DeriveKeyType argument; nulls are logged
     * but still forwarded, and the SE code is stored and returned.
     */
    public int DukptAesInitial(int keyIndex, byte[] Bdk, int BdkLen, byte[] Ipek, int IpekLen, int DeriveKeyType, byte[] Ksn, int ksnLen) {
        logfile.printLog(TAG + "DukptAesInitial, keyIndex\uff1a" + keyIndex);
        if (Bdk == null) {
            logfile.printLog(TAG + "DukptAesInitial, Bdk\uff1aNULL");
        }
        if (Ksn == null) {
            logfile.printLog(TAG + "DukptAesInitial, Ksn\uff1aNULL");
        }
        if (Ipek == null) {
            logfile.printLog(TAG + "DukptAesInitial, bsIpek\uff1aNULL");
        }
        int ret= mSeManager.DukptAesInitial(keyIndex, Bdk, BdkLen, Ipek, IpekLen,DeriveKeyType, Ksn, ksnLen);
        logfile.printLog(TAG + "DukptAesInitial:" + ret);
        lastErrorCode=ret;
        return ret;
    }


    /**
     * Computes a MAC with the DUKPT key set at keyIndex. The SE fills outData, outDataLen[0],
     * outKsn and KsnLen[0]; the log prints the whole buffers rather than only the reported
     * lengths.
     */
    public int calculateMACOfDUKPTExtend(int keyIndex, byte[] rawData, int rawDataLen, byte[] outData, int[] outDataLen, byte[] outKsn, int[] KsnLen) {
        logfile.printLog(TAG+"calculateMACOfDUKPTExtend, keySetNum:"+keyIndex);
        int ret= mSeManager.calculateMACOfDUKPTExtend(keyIndex, rawData, rawDataLen, outData, outDataLen, outKsn, KsnLen);
        logfile.printLog(TAG+"calculateMACOfDUKPTExtend:"+ret);
        if (outData==null){
            logfile.printLog(TAG +"calculateMACOfDUKPTExtend, outData: NULL");
        }else{
            logfile.printLog(TAG+"calculateMACOfDUKPTExtend, outData:"+Funs.bytesToHexString(outData));
        }
        if (outKsn==null){
            logfile.printLog(TAG +"calculateMACOfDUKPTExtend, outKsn: NULL");
        }else{
            logfile.printLog(TAG+"calculateMACOfDUKPTExtend, outKsn:"+Funs.bytesToHexString(outKsn));
        }
        lastErrorCode=ret;
        return  ret;
    }

    /**
     * Reads the KSN of key set keySetNum into the caller's Ksn array; the array is logged after
     * the call and the SE code is stored and returned.
     */
    public int DukptGetKsn(int keySetNum, byte[] Ksn) throws Exception {
        logfile.printLog(TAG+"DukptGetKsn, keySetNum:"+keySetNum);
        int ret= mSeManager.DukptGetKsn(keySetNum, Ksn);
        logfile.printLog(TAG+"DukptGetKsn:"+ret);
        if (Ksn==null){
            logfile.printLog(TAG +"DukptGetKsn, outKsn: NULL");
        }else{
            logfile.printLog(TAG+"DukptGetKsn, outKsn:"+Funs.bytesToHexString(Ksn));
        }
        lastErrorCode=ret;
        return  ret;
    }

    /**
     * AES DUKPT version of DukptGetKsn with the same flow: SE call, log of Ksn, code stored and
     * returned.
     */
    public int DukptAesGetKsn(int keySetNum, byte[] Ksn) throws Exception {
        logfile.printLog(TAG+"DukptAesGetKsn, keySetNum:"+keySetNum);
        int ret= mSeManager.DukptAesGetKsn(keySetNum, Ksn);
        logfile.printLog(TAG+"DukptAesGetKsn:"+ret);
        if (Ksn==null){
            logfile.printLog(TAG +"DukptAesGetKsn, outKsn: NULL");
        }else{
            logfile.printLog(TAG+"DukptAesGetKsn, outKsn:"+Funs.bytesToHexString(Ksn));
        }
        lastErrorCode=ret;
        return  ret;
    }

    /**
     * Hands Ksn and keySetNum to SEManager.DukptAesUpdateKsn, logs Ksn after the call, and stores
     * and returns the SE code.
     */
    public int DukptAesUpdateKsn(int keySetNum, byte[] Ksn) throws Exception {
        logfile.printLog(TAG+"DukptAesUpdateKsn, keySetNum:"+keySetNum);
        int ret= mSeManager.DukptAesUpdateKsn(keySetNum, Ksn);
        logfile.printLog(TAG+"DukptAesUpdateKsn:"+ret);
        if (Ksn==null){
            logfile.printLog(TAG +"DukptAesUpdateKsn, outKsn: NULL");
        }else{
            logfile.printLog(TAG+"DukptAesUpdateKsn, outKsn:"+Funs.bytesToHexString(Ksn));
        }
        lastErrorCode=ret;
        return  ret;
    }


    /**
     * Forwards to SEManager.encryptWithPEK unchanged; outData and outKsn are filled in place and
     * logged, and the SE code is stored and returned.
     */
    public int encryptWithPEK(int keyType, int keyIndex, byte[] rawData, int rawDataLen, byte[] outData, int[] outDataLen, byte[] outKsn, int[] KsnLen) {
        logfile.printLog(TAG+"encryptWithPEK, keyType:"+keyType+", keySetNum:"+keyIndex);
        int ret= mSeManager.encryptWithPEK(keyType, keyIndex, rawData, rawDataLen, outData, outDataLen, outKsn, KsnLen);
        logfile.printLog(TAG+"encryptWithPEK:"+ret);
        if (outData==null){
            logfile.printLog(TAG +"encryptWithPEK, outKsn: NULL");
        }else{
            logfile.printLog(TAG+"encryptWithPEK, outData:"+Funs.bytesToHexString(outData));
        }
        if (outKsn==null){
            logfile.printLog(TAG +"encryptWithPEK, outKsn: NULL");
        }else{
            logfile.printLog(TAG+"encryptWithPEK, outKsn:"+Funs.bytesToHexString(outKsn));
        }
        lastErrorCode=ret;
        return ret;
    }

    /**
     * Forwards DUKPT encryption with an IV to the SE and logs the output buffers. The return code
     * goes straight to the caller; lastErrorCode keeps whatever an earlier call stored.
     */
    public int DukptEncryptDataIV(int keyType, int keyIndex, int encMode, byte[] iv, int ivLen, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, byte[] outKsn, int[] KsnLen) {
        logfile.printLog(TAG+"DukptEncryptDataIV, keyType:"+keyType+", keyIndex:"+keyIndex+", encMode:"+encMode);
        int ret= mSeManager.DukptEncryptDataIV(keyType, keyIndex, encMode, iv, ivLen, dataIn, inLen, dataOut, outLen, outKsn, KsnLen);
        logfile.printLog(TAG+"DukptEncryptDataIV: iRet"+ret);
        if (dataOut==null){
            logfile.printLog(TAG +"DukptEncryptDataIV, dataOut: NULL");
        }else{
            logfile.printLog(TAG+"DukptEncryptDataIV, dataOut:"+Funs.bytesToHexString(dataOut));
        }
        if (outKsn==null){
            logfile.printLog(TAG +"DukptEncryptDataIV, outKsn: NULL");
        }else{
            logfile.printLog(TAG+"DukptEncryptDataIV, outKsn:"+Funs.bytesToHexString(outKsn));
        }
        return ret;
    }

    /**
     * AES variant with an extra workkeytype argument, forwarded unchanged; like DukptEncryptDataIV
     * it returns the code without storing it in lastErrorCode.
     */
    public int DukptAesEncryptDataIV(int keyType, int keyIndex, int encMode, int workkeytype, byte[] iv, int ivLen, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen, byte[] outKsn, int[] KsnLen) {
        logfile.printLog(TAG+"DukptAesEncryptDataIV, keyType:"+keyType+", keyIndex:"+keyIndex+", encMode:"+encMode+", workkeytype:"+workkeytype);
        int ret= mSeManager.DukptAesEncryptDataIV(keyType, keyIndex, encMode, workkeytype, iv, ivLen, dataIn, inLen, dataOut, outLen, outKsn, KsnLen);
        logfile.printLog(TAG+"DukptAesEncryptDataIV: iRet"+ret);
        if (dataOut==null){
            logfile.printLog(TAG +"DukptAesEncryptDataIV, dataOut: NULL");
        }else{
            logfile.printLog(TAG+"DukptAesEncryptDataIV, dataOut:"+Funs.bytesToHexString(dataOut));
        }
        if (outKsn==null){
            logfile.printLog(TAG +"DukptAesEncryptDataIV, outKsn: NULL");
        }else{
            logfile.printLog(TAG+"DukptAesEncryptDataIV, outKsn:"+Funs.bytesToHexString(outKsn));
        }
        return ret;
    }

    /**
     * Loads a DUKPT blob into keySlot. blobLen goes to the SE as given, independent of
     * blob.length, and a null blob is only logged.
     */
    public int loadDukptBlob(int keySlot, byte[] blob, int blobLen) {
        logfile.printLog(TAG+"loadDukptBlob, keySlot:"+keySlot+", blobLen:"+blobLen);
        if (blob==null){
            logfile.printLog(TAG +"blob is null");
        }else{
            logfile.printLog(TAG+"blob length:"+blob.length);
        }
        int ret= mSeManager.loadDukptBlob(keySlot, blob, blobLen);
        logfile.printLog(TAG+"loadDukptBlob, iRet:"+ret);
        lastErrorCode=ret;
        return ret;
    }

    /**
     * Reads the device RSA public key: the SE fills publickey, its length in publickeyLen[0] and
     * the exponent in exponent[0]. The boolean result is mapped to lastErrorCode 0 or -1, since no
     * numeric code is available.
     */
    public boolean getRSAPublicKeyModel(byte[] publickey, int[] publickeyLen, int[] exponent) throws Exception {
        logfile.printLog(TAG + "getRSAPublicKeyModel");
        boolean bRet = mSeManager.getRSAPublicKeyModel(publickey, publickeyLen, exponent);
        logfile.printLog(TAG + "getRSAPublicKeyModel, status:" + bRet);
        if (bRet) {
            logfile.printLog(TAG + "publicKeyLen[0]:" + publickeyLen[0]);
            logfile.printLog(TAG + "getRSAPublicKeyModel, result:" + Funs.bytesToHexString(publickey));
            logfile.printLog(TAG + "exponent[0]:" + exponent[0]);
        }
        if (bRet) {
            lastErrorCode = 0;
        } else {
            lastErrorCode = -1;
        }
        return bRet;
    }

    /**
     * Loads a DUKPT key from FormatKeyBlock through a method found by reflection on a fresh
     * SEManager rather than the shared one. Lookup failure and call failure are caught separately
     * but handled alike: logged, with -1 returned. lastErrorCode is not updated, and every
     * exception from the reflective path is caught here despite the throws clause.
     */
    public int downloadKeyDukptByPrvDec(int KeyIndex, byte[] FormatKeyBlock) throws RemoteException {
        logfile.printLog(TAG +"downloadKeyDukptByPrvDec() start: KeyIndex="+KeyIndex+", FormatKeyBlock length:"+((FormatKeyBlock == null) ? 0 : FormatKeyBlock.length));
        SEManager manager = new SEManager();
        int ret=-1;
        try {
            Class clazz = manager.getClass();
            Method method = clazz.getMethod("downloadKeyDukptByPrvDec",int.class,byte[].class);
            try{
                ret = (int)method.invoke(manager,KeyIndex,FormatKeyBlock);
            }catch (Exception e){
                e.printStackTrace();
                logfile.printLog(TAG+"Exception:"+e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG+"Exception:"+e.getMessage());
        }
        logfile.printLog(TAG +"downloadKeyDukptByPrvDec() ret:" + ret);
        return ret;
    }

    /**
     * Fetches the certificate from DeviceManager.getPEDCrt by reflection; returns null if the
     * method is absent or the call fails, otherwise the byte array the device returns.
     * lastErrorCode is not touched.
     */
    public byte[] getPEDCrt() throws RemoteException {
        logfile.printLog(TAG +"getPEDCrt()");
        DeviceManager manager = new DeviceManager();
        byte[] crt=null;
        try {
            Class clazz = manager.getClass();
            Method method = clazz.getMethod("getPEDCrt");
            try{
                crt = (byte[])method.invoke(manager);
            }catch (Exception e){
                e.printStackTrace();
                logfile.printLog(TAG+"Exception:"+e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG+"Exception:"+e.getMessage());
        }
        logfile.printLog(TAG +"getPEDCrt() crt:" + Funs.bytesToHexString(crt));
        return crt;
    }

    /**
     * Computes a MAC over src with the work key keyId, choosing the Ped routine by mAlg; calctype
     * is passed through. Returns the MAC buffer on a 0 result and null otherwise, with the code
     * kept in lastErrorCode.
     */
    public  byte[] calcMAC(int keyId, byte[] src,int calctype){
        logfile.printLog(TAG + "calcMAC() start ->keyId:" + keyId+", mode="+calctype);
        if (null == src) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "getMac data == null");
            return null;
        }
        // keyId 0 is accepted here, unlike the 1–150 range enforced by the loaders; only negatives
        // are rejected before the SE call.
        if ( keyId < 0 ) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "getMac keyId < 0");
            return  null;
        }
        logfile.printLog(TAG + "calcMAC keyId:" + keyId + " Value length:" + src.length);
        // Defaults suit DES and SM4: an 8-byte MAC buffer and SE type 3, the type loadWorkKey
        // gives logical kind 1. AES switches to type 12, also kind 1, and a 16-byte buffer.
        byte[]MacOut=new byte[8];
        int ret=-1;
        int  keytype=3;

        if (mAlg==2){
            keytype=12;
            MacOut=new byte[16];
        }
        // Exactly one routine runs for mAlg 0, 1 or 2; any other value runs none, leaving ret at
        // -1, so the call returns null with lastErrorCode -1. Example: mAlg 1 calls calcMac_SM4
        // with type 3 and an 8-byte buffer.
        if (mAlg==0){
            ret = Ped.getInstance().calcMac(keytype, keyId, src.length, src, MacOut, calctype);
        }else if (mAlg==2){
            ret = Ped.getInstance().calcMac_AES(keytype, keyId, src.length, src, MacOut,calctype);
        }else if (mAlg==1){
            ret = Ped.getInstance().calcMac_SM4(keytype, keyId, src.length, src, MacOut,calctype);
        }
        lastErrorCode=ret;
        // The returned array is the buffer Ped filled, at its full 8 or 16 bytes.
        if (ret == 0) {
            logfile.printLog(TAG + "calcMAC()->MacOut:" + Funs.bytesToHexString(MacOut));
            return  MacOut;
        }else{
            return  null;
        }
    }

    /**
     * Runs a block operation with a key chosen by logical type. mode 0x01 reaches calcDes as 0 and
     * mode 0x00 as 1, so the two values are inverted on the way down; calcFlag goes through
     * unchanged. The caller sizes dest, and src.length is sent as the data length. Example:
     * calculateDes(0, 1, 2, 5, src, dest) with mAlg 0 calls calcDes(2, 5, src.length, src, dest,
     * 1, 1).
     */
    public int calculateDes(int mode, int calcFlag, int keyType, int keyId, byte[] src, byte[] dest) {
        logfile.printLog(TAG + "calculateDes() start:desMode=" + mode + ", algorithm:" + calcFlag + ", keyType=" + keyType + ", keyId=" + keyId);
        if (mode != 0x01 && mode != 0x00) {
            lastErrorCode=-1;
            return  -1;
        }
        if ( ( null == src ) || ( src.equals("") ) ){
            lastErrorCode=-1;
            return  -1;
        }
        int _keyType;
        // Type 0 selects the main key type and 1–4 the work key kinds, using the same tables as
        // loadWorkKey and deleteKey; values outside 0–4 return -1.
        if (mAlg==2){
            if (keyType == 0) {
                _keyType = 13;
            } else if (1 == keyType) {
                _keyType = 12;
            } else if (2 == keyType) {
                _keyType = 11;
            } else if (3 == keyType || 4 == keyType) {
                _keyType = 10;
            } else {
                lastErrorCode=-1;
                return  -1;
            }
        }else{
            if (keyType == 0) {
                _keyType = 4;
            } else if (1 == keyType) {
                _keyType = 3;
            } else if (2 == keyType) {
                _keyType = 2;
            } else if (3 == keyType || 4 == keyType) {
                _keyType = 1;
            } else {
                lastErrorCode=-1;
                return  -1;
            }
        }
        logfile.printLog(TAG + "calculateDes() ->data length:" + src.length);
        int ret = Ped.getInstance().calcDes(_keyType,keyId, src.length, src, dest, (mode == 0x01) ? 0 : 1,calcFlag);
        logfile.printLog(TAG + "calcDes:" + ret);
        lastErrorCode = ret;
        return ret;
    }

    /**
     * Starts PIN entry on the SE and returns at once; results arrive later through listener.
     * KeyUsage and pinAlgMode are filled in only when the caller left them out, so caller values
     * win. Defaults: AES gives KeyUsage 11 and pinAlgMode 8; SM4 gives 2 and 3; other mAlg values
     * give 2 with pinAlgMode 1, or 0 from Android 8 (O) on. KeyUsage 11 and 2 equal the SE types
     * loadWorkKey assigns to logical kind 2.
     */
    public void getPinBlockEx(Bundle param, PinInputListener listener) {
        Ped.getBundleStringLogOut(TAG + "getPinBlockEx:",param);
        if (listener == null) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "error listener is null");
            return;
        }
        try {
            // Android 8 and above uses a different event table in the callback and also changes
            // the default pinAlgMode for DES.
            boolean needAndVer8=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O);
            logfile.printLog(TAG + "android\u7248\u672c\u53f7\u662f\u5426\u5927\u4e8e8\uff1a"+needAndVer8);
            if (!param.containsKey("KeyUsage")){
                if (mAlg==2){
                    param.putInt("KeyUsage",11);
                }else{
                    param.putInt("KeyUsage", 0x02);
                }
            }
            if (!param.containsKey("pinAlgMode")){
                if (mAlg==2) {
                    param.putInt("pinAlgMode",8);
                }else
                if (mAlg==1) {
                    param.putInt("pinAlgMode",3);
                }else {
                    // Put first and then overwritten on Android 8 and above, so the default ends
                    // as 1 below O and 0 from O on.
                    param.putInt("pinAlgMode",1);
                    if (needAndVer8){
                        param.putInt("pinAlgMode",0);
                    }
                }
            }
            // Defaults to true when absent; it matters only below Android 8, where it and the
            // system property together choose the event table.
            final boolean isOnlinePin=param.getBoolean("onlinePin",true);
            Ped.getBundleStringLogOut(TAG + "getPinBlockEx MK/SK, param",param);
            // Only the exact string "true" enables the touch-screen table; any other value,
            // including the default returned when the property is unset, leaves it off.
            String val = SystemProperties.getSystemProperty("urv.hw.tpsw", "");
            logfile.printLog(TAG + "urv.hw.tpsw:" + val);
            final  boolean needTPSW= TextUtils.equals("true", val);
            // Recreated here because the singleton may still exist after the shared manager was
            // cleared.
            if (mSeManager == null) {
                mSeManager = new SEManager();
            }
            // The stub is invoked for each PIN event; every branch below forwards to exactly one
            // listener method and returns, and most branches also record the event type or result
            // in lastErrorCode.
            mSeManager.getPinBlockEx(param, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle param) {
                    logfile.printLog(TAG + "getPinBlockEx===onInputChanged\uff1atype=" + type + ", result=" + result);
                    Ped.getBundleStringLogOut(TAG + "getPinBlockEx MK/SK===onInputChanged",param);
                    if (listener == null) {
                        lastErrorCode = -1;
                        logfile.printLog(TAG + "PinInputListener is null");
                        return;
                    }
                    // Below Android 8 both tables use type 2 for key presses and type 0 for
                    // completion, where result 0 gives onConfirm(null, true) and any other result
                    // delivers the bundle's pinBlock as is; they differ in the cancel and timeout
                    // codes.
                    if (!needAndVer8) {
                       if(needTPSW&&isOnlinePin){
                        // below Android 8, touch-screen PIN pad with online PIN
                        if (type == 2) {
                            listener.onInput(result, type);
                            return;
                        }
                        if (type == 0) {
                            lastErrorCode = type;
                            if (result == 0) {
                                listener.onConfirm(null, true);
                                return;
                            }
                            byte[] pinBlock = param.getByteArray("pinBlock");
                            logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlock));
                            listener.onConfirm(pinBlock, false);
                            return;
                        }
                        // In this table cancel is 16 and timeout 17, as in the Android 8 table;
                        // any other type goes to onError with the type.
                        if (type == 16) {
                            lastErrorCode = type;
                            listener.onCancel();
                            return;
                        }
                        if (type == 17) {
                            lastErrorCode = type;
                            listener.onTimeOut();
                            return;
                        }
                        lastErrorCode = type;
                        listener.onError(type);
                     }else{
                        // below Android 8, other PIN input
                        if (type == 2) {
                            listener.onInput(result, type);
                            return;
                        }
                        if (type == 0) {
                            lastErrorCode = type;
                            if (result == 0) {
                                listener.onConfirm(null, true);
                                return;
                            }
                            byte[] pinBlock = param.getByteArray("pinBlock");
                            logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlock));
                            listener.onConfirm(pinBlock, false);
                            return;
                        }
                        // Here cancel arrives as type 1 and timeout as -1, which sets
                        // lastErrorCode to -1; on Android 8 and above type 1 instead carries a PIN
                        // block.
                        if (type == 1) {
                            lastErrorCode = 1;
                            listener.onCancel();
                            return;
                        }
                        if (type == -1) {
                            lastErrorCode = -1;
                            listener.onTimeOut();
                            return;
                        }
                        lastErrorCode = type;
                        listener.onError(type);
                      }
                     return;
                    }
                    // Android 8 and above
                    if (type == 2) {
                        // Key-press progress: result is passed as the first argument and event
                        // type 2 as the second; lastErrorCode is not changed.
                        listener.onInput(result, type);
                        return;
                    }else if (type == 0) {
                        lastErrorCode = type;
                        // Type 0 confirms with data only if the bundle holds a non-empty pinBlock
                        // and result is non-zero; a zero result, a missing key or an empty array
                        // all become onConfirm(null, true).
                        if (param.containsKey("pinBlock")){
                            if (result == 0) {
                                listener.onConfirm(null, true);
                                return;
                            }
                            byte[] pinBlockByte = param.getByteArray("pinBlock");
                            if (pinBlockByte != null && pinBlockByte.length > 0) {
                                logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlockByte));
                                listener.onConfirm(pinBlockByte, false);
                            } else {
                                listener.onConfirm(null, true);
                            }
                        }else{
                            listener.onConfirm(null, true);
                        }
                        return;
                    }else if (type == 1) {
                        lastErrorCode = type;
                        if (result != 0) {
                            lastErrorCode = result;
                            listener.onError(result);
                            return;
                        }
                        byte[] pinBlock_byte = param.getByteArray("pinBlock");
                        if (pinBlock_byte == null || pinBlock_byte.length <= 0) {
                            listener.onConfirm(null, true);
                            return;
                        }
                        // The buffer is twice the block length, so an 8-byte BCD block becomes a
                        // 16-byte buffer filled by BcdToAsc and handed to onConfirm.
                        byte[] pinBlockAsc = new byte[pinBlock_byte.length * 2];
                        logfile.printLog(TAG + "getPinBlock BCD:" + Funs.bytesToHexString(pinBlock_byte));
                        Funs.BcdToAsc(pinBlockAsc, pinBlock_byte, pinBlockAsc.length);
                        logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlockAsc));
                        listener.onConfirm(pinBlockAsc, false);
                        return;
                    }else if (type == 3) {
                        lastErrorCode = type;
                        if (result != 0) {
                            lastErrorCode = result;
                            listener.onError(result);
                            return;
                        }
                        byte[] pinBlock_byte = param.getByteArray("pinBlock");
                        if (pinBlock_byte == null || pinBlock_byte.length <= 0) {
                            listener.onConfirm(null, true);
                            return;
                        }
                        byte[] pinBlockAsc = new byte[pinBlock_byte.length * 2];
                        logfile.printLog(TAG + "getPinBlock BCD:" + Funs.bytesToHexString(pinBlock_byte));
                        Funs.BcdToAsc(pinBlockAsc, pinBlock_byte, pinBlockAsc.length);
                        logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlockAsc));
                        listener.onConfirm(pinBlockAsc, false);
                        return;
                    }else if (type == 16) {
                        lastErrorCode = type;
                        listener.onCancel();
                        return;
                    }else if (type == 17) {
                        lastErrorCode = type;
                        listener.onTimeOut();
                        return;
                    }
                    // Any other type reaches onError with the type itself as the code.
                    lastErrorCode = type;
                    listener.onError(type);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown inside the try, before or while starting entry, end here:
            // lastErrorCode becomes -1 and the listener gets onError(-99) at once rather than
            // through the callback.
            e.printStackTrace();
            lastErrorCode = -1;
            logfile.printLog(TAG + "MESSAGE_GETPINBLOCKEX:" + e.getMessage());
            listener.onError(-99);
        }
    }

    /**
     * Forwards code to SEManager.endPinInputEvent, recreating the shared manager if it was
     * cleared; nothing is recorded in lastErrorCode.
     */
    public void EndPinInputEvent(int code){
        logfile.printLog(TAG + "EndPinInputEvent Event:" + code);
        if (mSeManager==null){
            mSeManager=new SEManager();
        }
        mSeManager.endPinInputEvent(code);
    }

    /**
     * Starts DUKPT PIN entry. Unlike getPinBlockEx it overwrites KeyUsage with 2 and pinAlgMode
     * with 0x0A, and uses one event table for all Android versions. Type 32 delivers the BCD PIN
     * block expanded to ASCII together with the bundle's ksn through onConfirm_dukpt; type 0
     * delivers a block with a null KSN. Unrecognized types go to onError with result rather than
     * the type.
     */
    public void GetDukptPinBlock(Bundle param, final PinInputListener listener) {
        logfile.printLog(TAG + "GetDukptPinBlock");
        if (LogOutEnable)
            Ped.getBundleStringLogOut(TAG + "GetDukptPinBlock:",param);

        if (listener == null) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "listener is null");
            return;
        }
        try {
            // Caller-supplied KeyUsage and pinAlgMode are replaced, and the change stays visible
            // in the caller's Bundle afterwards.
            param.putInt("KeyUsage", 0x02);
            param.putInt("pinAlgMode", 0x0A);
            Ped.getBundleStringLogOut(TAG + "GetDukptPinBlock, param",param);
            if (mSeManager==null){
                mSeManager=new SEManager();
            }
            mSeManager.getPinBlockEx(param, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle param) {
                    logfile.printLog(TAG + "GetDukptPinBlock===onInputChanged\uff1atype=" + type + ", result=" + result);
                    Ped.getBundleStringLogOut(TAG + "GetDukptPinBlock===onInputChanged",param);
                    if (listener == null) {
                        lastErrorCode = -1;
                        logfile.printLog(TAG + "PinInputListener is null");
                        return;
                    }
                    if (type == 2) {
                        listener.onInput(result, type);
                        return;
                    }else if (type == 0) {
                        lastErrorCode = type;
                        // Mirrors getPinBlockEx's Android 8 type 0 handling but answers through
                        // onConfirm_dukpt with no KSN.
                        if (param.containsKey("pinBlock")){
                            if (result == 0) {
                                listener.onConfirm_dukpt(null, null);
                                return;
                            }
                            byte[] pinBlockByte = param.getByteArray("pinBlock");
                            if (pinBlockByte != null && pinBlockByte.length > 0) {
                                logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlockByte));
                                listener.onConfirm_dukpt(pinBlockByte, null);
                            } else {
                                listener.onConfirm_dukpt(null, null);
                            }
                        }else{
                            listener.onConfirm_dukpt(null, null);
                        }
                        return;
                    }else if (type == 32) {
                        lastErrorCode = type;
                        // A non-zero result ends the session with onError(result) and stores
                        // result in lastErrorCode.
                        if (result != 0) {
                            lastErrorCode = result;
                            listener.onError(result);
                            return;
                        }
                        byte[] pinBlock_byte = param.getByteArray("pinBlock");
                        if (pinBlock_byte == null || pinBlock_byte.length <= 0) {
                            listener.onConfirm_dukpt(null, null);
                            return;
                        }
                        logfile.printLog(TAG + "getPinBlock BCD:" + Funs.bytesToHexString(pinBlock_byte));
                        // Twice the block length: an 8-byte BCD block fills a 16-byte ASCII
                        // buffer.
                        byte[] pinBlockAsc = new byte[pinBlock_byte.length * 2];
                        // Read without a presence check, so a bundle lacking "ksn" passes null as
                        // the KSN to onConfirm_dukpt.
                        byte[] ksn = param.getByteArray("ksn");
                        logfile.printLog(TAG + "getksn:" + Funs.bytesToHexString(ksn));
                        Funs.BcdToAsc(pinBlockAsc, pinBlock_byte, pinBlockAsc.length);
                        logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlockAsc));
                        listener.onConfirm_dukpt(pinBlockAsc, ksn);
                        return;
                    }else if (type == 16) {
                        lastErrorCode = 16;
                        listener.onCancel();
                        return;
                    }else if (type == 17) {
                        lastErrorCode = 17;
                        listener.onTimeOut();
                        return;
                    }
                    // lastErrorCode gets the type but onError gets result, unlike getPinBlockEx
                    // where both use the type.
                    lastErrorCode = type;
                    listener.onError(result);
                }
            });
        } catch (Exception e) {
            // Same failure path as getPinBlockEx: -1 stored and onError(-99) delivered at once.
            e.printStackTrace();
            lastErrorCode = -1;
            logfile.printLog(TAG + "MESSAGE_ENTERPIN_BUKPT:" + e.getMessage());
            listener.onError(-99);
        }
    }

    /**
     * AES DUKPT PIN entry. Only pinAlgMode is forced, to 0x0B; KeyUsage is left as the caller set
     * it, and no default is supplied if it is absent. Event handling matches GetDukptPinBlock:
     * type 32 carries the BCD block and ksn, type 0 a block without KSN, 16 and 17 cancel and
     * timeout.
     */
    public void GetDukptAesPinBlock(Bundle param, final PinInputListener listener) {
        logfile.printLog(TAG + "GetDukptAesPinBlock");
        if (LogOutEnable)
            Ped.getBundleStringLogOut(TAG + "GetDukptAesPinBlock:",param);
        if (listener == null) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "listener is null");
            return;
        }
        try {
            param.putInt("pinAlgMode", 0x0B);
            Ped.getBundleStringLogOut(TAG + "GetDukptAesPinBlock, param",param);
            if (mSeManager==null){
                mSeManager=new SEManager();
            }
            mSeManager.getPinBlockEx(param, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle param) {
                    logfile.printLog(TAG + "GetDukptAesPinBlock===onInputChanged\uff1atype=" + type + ", result=" + result);
                    Ped.getBundleStringLogOut(TAG + "GetDukptAesPinBlock===onInputChanged",param);
                    if (listener == null) {
                        lastErrorCode = -1;
                        logfile.printLog(TAG + "PinInputListener is null");
                        return;
                    }
                    if (type == 2) {
                        listener.onInput(result, type);
                        return;
                    }else if (type == 0) {
                        lastErrorCode = type;
                        if (param.containsKey("pinBlock")){
                            if (result == 0) {
                                listener.onConfirm_dukpt(null, null);
                                return;
                            }
                            byte[] pinBlockByte = param.getByteArray("pinBlock");
                            if (pinBlockByte != null && pinBlockByte.length > 0) {
                                logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlockByte));
                                listener.onConfirm_dukpt(pinBlockByte, null);
                            } else {
                                listener.onConfirm_dukpt(null, null);
                            }
                        }else{
                            listener.onConfirm_dukpt(null, null);
                        }
                        return;
                    }else if (type == 32) {
                        lastErrorCode = type;
                        // A non-zero result ends the session with onError(result) and stores
                        // result in lastErrorCode.
                        if (result != 0) {
                            lastErrorCode = result;
                            listener.onError(result);
                            return;
                        }
                        byte[] pinBlock_byte = param.getByteArray("pinBlock");
                        if (pinBlock_byte == null || pinBlock_byte.length <= 0) {
                            listener.onConfirm_dukpt(null, null);
                            return;
                        }
                        logfile.printLog(TAG + "getPinBlock BCD:" + Funs.bytesToHexString(pinBlock_byte));
                        byte[] pinBlockAsc = new byte[pinBlock_byte.length * 2];
                        // A missing "ksn" entry yields null, which is passed on to onConfirm_dukpt
                        // as is.
                        byte[] ksn = param.getByteArray("ksn");
                        logfile.printLog(TAG + "getksn:" + Funs.bytesToHexString(ksn));
                        Funs.BcdToAsc(pinBlockAsc, pinBlock_byte, pinBlockAsc.length);
                        logfile.printLog(TAG + "getPinBlock ASC:" + Funs.bytesToHexString(pinBlockAsc));
                        listener.onConfirm_dukpt(pinBlockAsc, ksn);
                        return;
                    }else if (type == 16) {
                        lastErrorCode = 16;
                        listener.onCancel();
                        return;
                    }else if (type == 17) {
                        lastErrorCode = 17;
                        listener.onTimeOut();
                        return;
                    }
                    // As in GetDukptPinBlock, the type is stored but onError receives result.
                    lastErrorCode = type;
                    listener.onError(result);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while preparing or starting entry store -1 and deliver
            // onError(-99) at once.
            e.printStackTrace();
            lastErrorCode = -1;
            logfile.printLog(TAG + "MESSAGE_ENTERPIN_BUKPT:" + e.getMessage());
            listener.onError(-99);
        }
    }
}
