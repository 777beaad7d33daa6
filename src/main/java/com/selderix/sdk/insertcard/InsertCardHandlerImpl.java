/*
 * Manages contact card readers through IccManager: slot 0 uses mICReader, while slots 1 to 8 share
 * the single mPSAMRreader. A session is powerUp (open, detect, activate, set the slot's flag),
 * then exchangeApdu calls, which send nothing unless the reader exists and its flag is set, then
 * powerDown, which deactivates, closes, drops the reader and clears the flag. isCardIn and
 * isPSAMCardExists probe for a card, opening and closing a reader themselves when no session is
 * active. All methods but getInstance and getSIMConfig are synchronized on the instance; powerUp
 * and isCardIn also hold a static ReentrantLock.
 */
package com.selderix.sdk.insertcard;

import android.device.IccManager;
import android.os.RemoteException;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.SystemProperties;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class InsertCardHandlerImpl {
    private static final String TAG = "UROVO_printLog===>" + InsertCardHandlerImpl.class.getSimpleName();
    /**
     * Reader for slot 0; set by powerUp or isCardIn and nulled by powerDown(0).
     */
    private static IccManager mICReader;
    /**
     * One reader shared by slots 1 to 8, so powering up a second PSAM slot first closes the reader
     * opened for the first, whatever slot that was.
     */
    private static IccManager mPSAMRreader;
    /**
     * Static, so it is shared by every instance, unlike the monitor taken by synchronized.
     */
    private static ReentrantLock lock = new ReentrantLock();
    public static InsertCardHandlerImpl insertCardHandler;
    /**
     * Each flag is set only when activate returns a positive value for a non-null ATR buffer, and
     * cleared only by powerDown. The flags belong to the instance while the readers are static, so
     * an instance built with new instead of getInstance sees the shared readers with its own
     * flags, both false.
     */
    private boolean IS_PSAM_POWER_UP = false;
    private boolean IS_USER_POWER_UP = false;
    public static InsertCardHandlerImpl getInstance() {
        if (insertCardHandler == null){
            insertCardHandler = new InsertCardHandlerImpl();
        }
        return insertCardHandler;
    }
    /**
     * Returns the nonzero open or detect code on failure for slot 0, otherwise the activate
     * result; a positive activate result counts as powered up. Both locks are reentrant, so the
     * nested powerDown call does not block.
     */
    public synchronized int powerUp(byte cardSlot, byte[] atrData) throws RemoteException {
        try{
            lock.lock();
            int ret;
            logfile.printLog(TAG + "===powerUp:" + cardSlot);
            // powerDown acts only on the requested slot's reader. A session open on the other
            // reader stays up. A reader left open by a failed power-up is closed too.
            if(mICReader != null || mPSAMRreader != null){
                powerDown(cardSlot);
            }
            // A nonzero open or detect result returns at once and leaves the reader assigned but
            // with its flag false, so exchangeApdu still refuses it.
            if (cardSlot == 0){
                mICReader = new IccManager();
                ret = mICReader.open(cardSlot, (byte) 1, VOLT_3);
                logfile.printLog(TAG + "===open:" + ret);
                if (ret != 0){
                    return ret;
                }
                ret = mICReader.detect();
                logfile.printLog(TAG + "===detect:" + ret);
                if (ret != 0){
                    return ret;
                }
                ret = mICReader.activate(atrData);
                logfile.printLog(TAG + "===powerUp, activate:" + ret);
                if (ret > 0){
                    // Without an ATR buffer the positive result is returned but the flag stays
                    // false, so exchangeApdu will not send on this session.
                    if(atrData == null){
                        return ret;
                    }
                    logfile.printLog("===atr:" + BytesUtil.bytes2HexString(atrData));
                    IS_USER_POWER_UP = true;
                }
                return ret;
            }else if(cardSlot >= 1 && cardSlot <= 8){
                mPSAMRreader = new IccManager();
                ret = mPSAMRreader.open(cardSlot, (byte) 1, VOLT_3);
                logfile.printLog(TAG + "===open:" + ret);
                if (ret != 0){
                    return ret;
                }
                ret = mPSAMRreader.detect();
                // Unlike slot 0, the detect result is only logged and activation proceeds whatever
                // it was.
                logfile.printLog(TAG + "===detect:" + ret);
                ret = mPSAMRreader.activate(atrData);
                logfile.printLog(TAG + "===activate:" + ret);
                if (atrData != null && ret > 0) {
                    IS_PSAM_POWER_UP = true;
                    logfile.printLog(TAG+"===atr:" + BytesUtil.bytes2HexString(atrData));
                }
                return ret;
            }else {
                logfile.printLog(TAG + "===powerUp error mode:" + cardSlot);
                return -1;
            }
        }finally{
            lock.unlock();
        }
    }

    /**
     * Sends with a 2048-byte receive buffer and takes only the object monitor, not the static
     * lock. Returns null for a null or empty APDU, a slot outside 0 to 8, a missing or unpowered
     * reader, or a result below 2; otherwise a copy of the first respLen bytes, so respLen 10
     * gives a 10-byte array.
     */
    public synchronized byte[] exchangeApdu(byte cardSlot, byte[] sendData) throws RemoteException {
        int respLen;
        if (sendData == null || sendData.length == 0) {
            logfile.printLog(TAG + "===exchangeApdu error apdu");
            return null;
        }
        logfile.printLog(TAG + "===exchangeApdu, cardSlot:" + cardSlot + ", apdu:" + BytesUtil.bytes2HexString(sendData));
        if (cardSlot == 0) {
            if (mICReader == null) {
                logfile.printLog(TAG + "===IC card is NULL");
                return null;
            }
            if (!IS_USER_POWER_UP){
                logfile.printLog(TAG + "===mICReader is not power up");
                return null;
            }
            byte[] recvData = new byte[2 * 1024];
            byte[] sw = new byte[2];
            respLen = mICReader.apduTransmit(sendData, sendData.length, recvData, sw);
            logfile.printLog(TAG + "===exchangeApdu response ret:" + respLen);
            if(respLen >= 2){
                logfile.printLog(TAG + "===exchangeApdu sw:" + BytesUtil.bytes2HexString(sw));
                byte[] creRespData = new byte[respLen];
                System.arraycopy(recvData, 0, creRespData, 0, respLen);
                logfile.printLog(TAG+"===exchangeApdu response:" + BytesUtil.bytes2HexString(creRespData));
                // Zeroes the receive and status buffers after the copy, so the response survives
                // in the returned array and not in them.
                Arrays.fill(recvData, (byte) 0x00);
                Arrays.fill(sw, (byte) 0x00);
                return creRespData;
            }
        } else if (cardSlot >= 1 && cardSlot <= 8) {
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "===mPSAMRreader1 is NULL");
                return null;
            }
            if (!IS_PSAM_POWER_UP){
                logfile.printLog(TAG + "===PSAM1 is not power up");
                return null;
            }
            byte[] rsp = new byte[2048];
            byte[] sw = new byte[2];
            respLen = mPSAMRreader.apduTransmit(sendData, sendData.length, rsp, sw);
            logfile.printLog(TAG + "===exchangeApdu apduTransmit:" + respLen);
            if(respLen >= 2){
                logfile.printLog(TAG + "===exchangeApdu sw:" + BytesUtil.bytes2HexString(sw));
                byte[] creRespData = new byte[respLen];
                System.arraycopy(rsp, 0, creRespData, 0, respLen);
                logfile.printLog(TAG+"===exchangeApdu response:" + BytesUtil.bytes2HexString(creRespData));
                Arrays.fill(rsp, (byte) 0x00);
                Arrays.fill(sw, (byte) 0x00);
                return creRespData;
            }
        }
        return null;
    }

    /**
     * Works like the two-argument form, but the receive buffer is buffLen bytes, allocated before
     * any slot check: a negative buffLen throws NegativeArraySizeException, and a respLen above
     * buffLen makes System.arraycopy throw IndexOutOfBoundsException.
     */
    public synchronized byte[] exchangeApdu(byte cardSlot, byte[] sendData, int buffLen) throws RemoteException {
        int respLen;
        if(sendData == null || sendData.length == 0){
            logfile.printLog(TAG + "===exchangeApdu error apdu");
            return null;
        }
        logfile.printLog(TAG + "===exchangeApdu, cardSlot:" + cardSlot + ", apdu:" + BytesUtil.bytes2HexString(sendData) + ", expectRspLen:"+buffLen);
        byte[] recvData = new byte[buffLen];
        if(cardSlot == 0){
            if (mICReader == null) {
                logfile.printLog(TAG + "===IC card is NULL");
                return null;
            }
            if (!IS_USER_POWER_UP){
                logfile.printLog(TAG + "===mICReader is not power up");
                return null;
            }
            byte[] sw = new byte[2];
            respLen = mICReader.apduTransmit(sendData, sendData.length, recvData, sw);
            logfile.printLog(TAG + "===exchangeApdu response ret:" + respLen);
            if(respLen >= 2){
                logfile.printLog(TAG + "===exchangeApdu sw:" + BytesUtil.bytes2HexString(sw));
                byte[] creRespData = new byte[respLen];
                System.arraycopy(recvData, 0, creRespData, 0, respLen);
                logfile.printLog(TAG+"===exchangeApdu response:" + BytesUtil.bytes2HexString(creRespData));
                Arrays.fill(recvData, (byte) 0x00);
                Arrays.fill(sw, (byte) 0x00);
                return creRespData;
            }
        }else if(cardSlot >= 1 && cardSlot <= 8){
            if (mPSAMRreader == null ) {
                logfile.printLog(TAG + "===mPSAMRreader1 is NULL");
                return null;
            }
            if (!IS_PSAM_POWER_UP){
                logfile.printLog(TAG + "===PSAM1 is not power up");
                return null;
            }
            byte[] sw = new byte[2];
            respLen = mPSAMRreader.apduTransmit(sendData, sendData.length, recvData, sw);
            logfile.printLog(TAG + "===exchangeApdu apduTransmit:" + respLen);
            if(respLen >= 2){
                logfile.printLog(TAG + "===exchangeApdu sw:" + BytesUtil.bytes2HexString(sw));
                byte[] creRespData = new byte[respLen];
                System.arraycopy(recvData, 0, creRespData, 0, respLen);
                logfile.printLog(TAG+"===exchangeApdu response:" + BytesUtil.bytes2HexString(creRespData));
                Arrays.fill(recvData, (byte) 0x00);
                Arrays.fill(sw, (byte) 0x00);
                return creRespData;
            }
        }
        return null;
    }
    /**
     * Opens slot 0 only when no card session is active (closing a reader left open by a failed
     * power-up first), runs detect, then closes again. The open result is only logged. Returns true
     * only when detect gives 0.
     */
    public synchronized boolean isCardIn() throws RemoteException {
        // Holds the static lock as powerUp does, so a probe and a power-up running on different
        // instances cannot interleave their open and close steps.
        try{
            lock.lock();
            logfile.printLog(TAG + "===isCardIn");
            if(mICReader == null || !IS_USER_POWER_UP){
                powerDown((byte) 0);
                mICReader = new IccManager();
                int ret = mICReader.open((byte) 0, (byte) 1, VOLT_3);
                logfile.printLog(TAG + "===open:" + ret);
            }
            int detectRet = mICReader.detect();
            logfile.printLog(TAG + "===detect:" + detectRet);
            // close the reader again unless a card session is active
            if(mICReader == null || !IS_USER_POWER_UP){
                powerDown((byte) 0);
            }
            return detectRet == 0 ? true : false;
        }finally{
            lock.unlock();
        }
    }
    /**
     * Slots outside 1 to 8 give false without touching a reader. Without an active PSAM session it
     * runs a full powerUp into a 256-byte scratch ATR buffer and powers down again, returning true
     * when activate gave a positive value; this also closes any unpowered PSAM reader left
     * assigned. With an active session it only calls detect, where 0 means true.
     */
    public synchronized boolean isPSAMCardExists(byte cardSlot) throws RemoteException {
        logfile.printLog(TAG + "===isPSAMCardExists, cardSlot:" + cardSlot);
        if(cardSlot >= 1 && cardSlot <= 8){
            if(mPSAMRreader == null || !IS_PSAM_POWER_UP){
                byte[] creRespData = new byte[256];
                int ret = powerUp(cardSlot, creRespData);
                // powerDown runs whatever powerUp returned, so a failed probe still leaves
                // mPSAMRreader null.
                powerDown(cardSlot);
                return ret > 0 ? true:false;
            }else {
                int ret = mPSAMRreader.detect();
                logfile.printLog(TAG + "===detect:" + ret);
                return ret == 0 ? true:false;
            }
        }else {
            return false;
        }
    }

    /**
     * Returns false when the slot has no reader or is outside 0 to 8. Otherwise the deactivate
     * result is only logged, the reader is dropped and its flag cleared even if close fails, and
     * true means close returned 0.
     */
    public synchronized boolean powerDown(byte cardSlot) throws RemoteException {
        boolean isSuccess = false;
        logfile.printLog(TAG + "===powerDown, cardSlot:" + cardSlot);
        if (cardSlot == 0) {
            if (mICReader == null) {
                logfile.printLog(TAG + "===mICReader is NULL");
                return false;
            }
            int deactivateRet = mICReader.deactivate();
            logfile.printLog(TAG + "===deactivate:" + deactivateRet);
            int closeRet = mICReader.close();
            logfile.printLog(TAG + "===close:" + closeRet);
            mICReader = null;
            IS_USER_POWER_UP = false;
            if (closeRet == 0) {
                isSuccess = true;
            }
        } else if (cardSlot >= 1 && cardSlot <= 8) {
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "===mPSAMRreader1 is NULL");
                return false;
            }
            int deactivateRet = mPSAMRreader.deactivate();
            logfile.printLog(TAG + "===deactivate:" + deactivateRet);
            int closeRet = mPSAMRreader.close();
            logfile.printLog(TAG + "===close:" + closeRet);
            mPSAMRreader = null;
            IS_PSAM_POWER_UP = false;
            if (closeRet == 0) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Reads the persist.radio.multisim.config property through SystemProperties, with "" as the
     * second argument, and upper-cases it in the default locale; it uses none of the reader state.
     */
    public String getSIMConfig(){
        String simConfig = SystemProperties.getSystemProperty("persist.radio.multisim.config","").toUpperCase();
        logfile.printLog(TAG + "===getSIMConfig:" + simConfig);
        return simConfig;
    }
    /**
     * VOLT_3 is the value given as the third argument to every open call in this class.
     */
    public static final byte VOLT_3 = 0x01;
    public static final byte VOLT_5 = 0x02;
    public static final byte VOLT_18 = 0x03;
}
