/*
 * Wraps the platform's contactless PiccManager reader in a singleton that offers card activation,
 * APDU exchange and block/value operations, most of which check their arguments, log, and return
 * -1 or null when input is rejected or no reader exists. Card detection is asynchronous:
 * searchCard opens the reader and starts a HandlerThread whose WorkHandler launches a polling
 * thread. That thread calls request until a card answers, runs antisel, builds a CardInfo and
 * posts it back to the handler, which classifies the card and calls the listener. authBlock reads
 * the UID from the CardInfo of the last detected card, so a search must find a card before
 * authentication. stopSearch ends polling and the looper, then closes the reader.
 */
package com.selderix.sdk.rfcard;

import android.device.PiccManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.selderix.file.logfile;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.CardInfo;
import com.selderix.sdk.rfcard.utils.RFCardType;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import java.util.Arrays;

public class RFCardHandlerImpl {
    private final static String TAG = "UROVO_printLog===>" + RFCardHandlerImpl.class.getSimpleName();
    /**
     * Created lazily by getInstance, which returns the same object on every later call.
     */
    public static RFCardHandlerImpl reRfCardHandler;
    /**
     * Static, so every caller and both threads share one reader. getInstance and enableCardReader
     * create it when it is null.
     */
    private static PiccManager RFReader;
    /**
     * Set by WorkHandlerThread.startThread and cleared by stopSearch. While it is null, the
     * polling thread drops its results instead of posting them.
     */
    private WorkHandler mWorkHandler;
    /**
     * Written by the polling thread each time a card is detected and read by authBlock for the
     * UID. It stays null until the first detection.
     */
    private CardInfo cardInfo;
    /**
     * Replaced on every searchCard call. stopSearch clears it first, so results that arrive later
     * are not delivered.
     */
    private RFSearchListener mOnPassListener;
    /**
     * Shared 2048-byte receive buffer for exchangeApdu_idcard and the one-argument exchangeApdu.
     * The two-argument overload uses its own local buffer instead.
     */
    byte[] dataOut = new byte[2048];
    /**
     * The two status bytes filled by apduTransmit. exchangeApdu appends them to the response and
     * zeroes them after each successful exchange.
     */
    byte[] sw = new byte[2];


    private WorkHandlerThread mWorkHandlerThread;

    /**
     * Both the instance and the reader are created on demand, so a reader that is still null is
     * recreated here even when the instance already exists.
     */
    public static RFCardHandlerImpl getInstance() {
        if (reRfCardHandler == null) {
            reRfCardHandler = new RFCardHandlerImpl();
        }
        if (RFReader == null) {
            RFReader = new PiccManager();
        }
        return reRfCardHandler;
    }

    /**
     * Creates the reader if needed, then opens or closes it. searchCard passes true and stopSearch
     * passes false.
     */
    private void enableCardReader(boolean on) {
        if (null == RFReader) {
            RFReader = new PiccManager();
        }
        if (on) {
            RFReader.open();
        } else {
            RFReader.close();
        }
    }

    /**
     * The driver must match "CPU", "PRO", "S50" or "S70" exactly, case included. The result is the
     * activation length, or a negative value; for example, ret = 10 fills responseData[0..9] and
     * returns 10.
     */
    public int activate(String driver, byte[] responseData) throws RemoteException {
        logfile.printLog(TAG + "===activate: driver=" + driver);

        if (driver == null || !("CPU".equals(driver) || "PRO".equals(driver) || "S50".equals(driver) || "S70".equals(driver))) {
            logfile.printLog(TAG + "===activate error driver: " + driver);
            return -1;
        }
        if (responseData == null) {
            logfile.printLog(TAG + "===activate error responseData ");
            return -1;
        }

        if (RFReader != null) {
            byte[] responsetemp = new byte[128];
            int ret = RFReader.activateEx(responsetemp);
            // Copies exactly ret activation bytes, so responseData must hold at least ret bytes.
            // The temporary buffer caps this at 128. A negative ret (no card) copies nothing.
            if (ret > 0) System.arraycopy(responsetemp, 0, responseData, 0, ret);

            logfile.printLog(TAG + "===activate  ret = " + ret + ", " + Funs.bytesToHexString(responseData));
            return ret;
        }

        return -1;
    }

    /**
     * Passes the reader's result through unchanged after logging it; this method takes no
     * arguments to check.
     */
    public int idcard_init() {
        logfile.printLog(TAG + "===idcard_init");

        int ret = RFReader.idcard_init();

        logfile.printLog(TAG + "===idcard_init:" + ret);
        return ret;
    }


    /**
     * Returns exactly ret response bytes without status words, unlike exchangeApdu. If ret is 0 it
     * returns an empty array; an empty command, a missing reader or a negative ret return null.
     */
    public byte[] exchangeApdu_idcard(byte[] apdu) throws RemoteException {
        if (apdu == null || apdu.length == 0) {
            logfile.printLog(TAG + "===exchangeApdu_idcard error apdu ");
            return null;
        }
        logfile.printLog(TAG + "===exchangeApdu_idcard, apdu=" + Funs.bytesToHexString(apdu));

        if (RFReader != null) {
            // The response is written into the shared 2048-byte dataOut, and only its first ret
            // bytes are copied out.
            int ret = RFReader.idcard_apduTransmit(apdu, apdu.length, dataOut);
            logfile.printLog(TAG + "===exchangeApdu_idcard ret: " + ret);
            if (ret >= 0) {
                byte[] response = new byte[ret];
                System.arraycopy(dataOut, 0, response, 0, ret);
                logfile.printLog(TAG + "===exchangeApdu_idcard response: " + Funs.bytesToHexString(response));
                return response;
            }
        }

        return null;
    }

    /**
     * The result is the ret data bytes followed by the two status bytes. For example, ret = 3
     * gives a 5-byte array with sw at indexes 3 and 4, and ret = 0 gives just the two status
     * bytes.
     */
    public byte[] exchangeApdu(byte[] apdu) throws RemoteException {
        if (apdu == null || apdu.length == 0) {
            logfile.printLog(TAG + "===exchangeApdu error apdu ");
            return null;
        }
        logfile.printLog(TAG + "===exchangeApdu, apdu=" + Funs.bytesToHexString(apdu));

        if (RFReader != null) {
            int ret = RFReader.apduTransmit(apdu, apdu.length, dataOut, sw);
            logfile.printLog(TAG + "===exchangeApdu ret: " + ret);
            if (ret >= 0) {
                logfile.printLog(TAG + "===exchangeApdu sw: " + Funs.bytesToHexString(sw));
                byte[] response = new byte[ret + 2];
                System.arraycopy(dataOut, 0, response, 0, ret);
                System.arraycopy(sw, 0, response, ret, 2);
                logfile.printLog(TAG + "===exchangeApdu response: " + Funs.bytesToHexString(response));
                // Zeroing both shared buffers after the copy keeps this response's bytes from
                // staying in memory used by the next exchange.
                Arrays.fill(dataOut, (byte) 0);
                Arrays.fill(sw, (byte) 0);
                return response;
            }
        }

        return null;
    }

    /**
     * Same layout as the one-argument version, but the caller sizes the receive buffer.
     * expectRspLen must be zero or more, because a negative value makes the allocation throw
     * NegativeArraySizeException.
     */
    public byte[] exchangeApdu(byte[] apdu, int expectRspLen) throws RemoteException {
        if (apdu == null || apdu.length == 0) {
            logfile.printLog(TAG + "===exchangeApdu error apdu ");
            return null;
        }
        logfile.printLog(TAG + "===exchangeApdu, apdu=" + Funs.bytesToHexString(apdu) + ", expectRspLen:" + expectRspLen);

        // This local array shadows the shared dataOut field, so this overload never touches the
        // 2048-byte buffer.
        byte[] dataOut = new byte[expectRspLen];

        if (RFReader != null) {
            int ret = RFReader.apduTransmit(apdu, apdu.length, dataOut, sw);
            logfile.printLog(TAG + "===exchangeApdu ret: " + ret);
            if (ret >= 0) {
                logfile.printLog(TAG + "===exchangeApdu sw: " + Funs.bytesToHexString(sw));
                byte[] response = new byte[ret + 2];
                System.arraycopy(dataOut, 0, response, 0, ret);
                System.arraycopy(sw, 0, response, ret, 2);
                logfile.printLog(TAG + "===exchangeApdu response: " + Funs.bytesToHexString(response));

                // Only sw is shared here; the local dataOut is cleared along with it.
                Arrays.fill(dataOut, (byte) 0);
                Arrays.fill(sw, (byte) 0);
                return response;
            }
        }

        return null;
    }

    /**
     * Runs the same activation as activate but returns the bytes instead of filling a caller
     * buffer, and takes no driver argument.
     */
    public byte[] cardReset() throws RemoteException {
        if (RFReader != null) {
            byte[] responsetemp = new byte[128];
            int ret = RFReader.activateEx(responsetemp);
            // Returns exactly ret bytes of the activation response. Without a reader, or when
            // activation fails (negative ret), it returns an empty array, not null.
            byte[] responseData = new byte[Math.max(ret, 0)];
            System.arraycopy(responsetemp, 0, responseData, 0, responseData.length);

            logfile.printLog(TAG + "===cardReset  ret = " + ret + " " + Funs.bytesToHexString(responseData));
            return responseData;
        }
        return new byte[0];
    }

    /**
     * Deactivates with argument 0x01 and closes the reader. It does not stop a running polling
     * thread; searchCard reopens the reader through enableCardReader.
     */
    public void halt() throws RemoteException {
        if (RFReader != null) {
            RFReader.deactivate((byte) 0x01);
            RFReader.close();
        }
    }

    /**
     * blockNo must be 0..255 and keyType 0 or 1. The key and the UID of the last detected card are
     * both passed with their lengths, and the reader's return code comes back unchanged.
     */
    public int authBlock(int blockNo, int keyType, byte[] key) throws RemoteException {
        logfile.printLog(TAG + "===authBlock: blockNo=" + blockNo + ", keyType=" + keyType);

        if (blockNo < 0 || blockNo > 0xFF) {
            logfile.printLog(TAG + "===authBlock error blockNo: " + blockNo);
            return -1;
        }

        if (keyType != 0 && keyType != 1) {
            logfile.printLog(TAG + "===authBlock error keyType: " + keyType);
            return -1;
        }

        if (cardInfo == null) {
            logfile.printLog(TAG + "===authBlock no check card ");
            return -1;
        }

        if (RFReader != null) {
            // key.length is read here, so key must not be null.
            int ret = RFReader.m1_keyAuth(keyType, blockNo, key.length, key, cardInfo.UID.length, cardInfo.UID);
            logfile.printLog(TAG + "===authBlock ret: " + ret);
            return ret;
        }

        return -1;
    }

    /**
     * The reader fills the caller's blkValue, which must be non-empty. Its return code comes back
     * unchanged.
     */
    public int readBlock(int blkNo, byte[] blkValue) throws RemoteException {
        logfile.printLog(TAG + "===readBlock: blkNo=" + blkNo + ", blkValue=" + Funs.bytesToHexString(blkValue));

        if (blkNo < 0 || blkNo > 0xFF) {
            logfile.printLog(TAG + "===readBlock error blockNo: " + blkNo);
            return -1;
        }

        if (blkValue == null || blkValue.length == 0) {
            logfile.printLog(TAG + "===readBlock error blkValue: " + blkNo);
            return -1;
        }

        if (RFReader != null) {
            int ret = RFReader.m1_readBlock(blkNo, blkValue);
            logfile.printLog(TAG + "===readBlock------------ret =>" + ret);
            return ret;
        }

        return -1;
    }

    /**
     * Writes all blkValue.length bytes to the block. Any non-negative reader result becomes 0, so
     * callers see 0 on success; for example, ret = 16 returns 0 and ret = -3 returns -3.
     */
    public int writeBlock(int blkNo, byte[] blkValue) throws RemoteException {
        logfile.printLog(TAG + "===writeBlock: blkNo=" + blkNo + ", blkValue=" + Funs.bytesToHexString(blkValue));

        if (blkNo < 0 || blkNo > 0xFF) {
            logfile.printLog(TAG + "===writeBlock error blockNo: " + blkNo);
            return -1;
        }

        if (blkValue == null || blkValue.length == 0) {
            logfile.printLog(TAG + "===writeBlock error blkValue: " + blkNo);
            return -1;
        }

        if (RFReader != null) {
            int ret = RFReader.m1_writeBlock(blkNo, blkValue.length, blkValue);
            logfile.printLog(TAG + "===m1_writeBlock------------ret =>" + ret);

            return ret >= 0 ? 0 : ret;
        }
        return -1;
    }

    /**
     * Rejects a negative value before it reaches m1_init, and otherwise returns the reader's code
     * as is.
     */
    public int m1_amount_init(int blockNo, int value) throws RemoteException {
        logfile.printLog(TAG + "===m1_amount_init: blockNo=" + blockNo + "，value=" + value);
        if (blockNo < 0 || blockNo > 0xFF) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        if (value < 0) {
            logfile.printLog(TAG + "===blockNo error value: " + value);
            return -1;
        }

        if (RFReader != null) {
            int ret = RFReader.m1_init(blockNo, value);
            logfile.printLog(TAG + "===m1_init  ------------ret =>" + ret);
            return ret;
        }
        return -1;
    }

    /**
     * Returns the reader's result as is. -1 is also the code this method gives for a bad blockNo
     * or a missing reader.
     */
    public int m1_amount_read(int blockNo) throws RemoteException {
        logfile.printLog(TAG + "===m1_amount_read: blockNo=" + blockNo);
        if (blockNo < 0 || blockNo > 0xFF) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        if (RFReader != null) {
            int ret = RFReader.m1_amount(blockNo);
            logfile.printLog(TAG + "===m1_amount  ------------ret: " + ret);
            return ret;
        }
        return -1;
    }

    /**
     * Checks the block range, then passes the reader's restore result through unchanged.
     */
    public int m1_amount_restore(int blockNo) throws RemoteException {
        logfile.printLog(TAG + "===m1_amount_restore: blockNo=" + blockNo);
        if (blockNo < 0 || blockNo > 0xFF) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        if (RFReader != null) {
            int ret = RFReader.m1_restore(blockNo);
            logfile.printLog(TAG + "===m1_restore  ------------ret: " + ret);
            return ret;
        }
        return -1;
    }

    /**
     * Checks the block range, then passes the reader's transfer result through unchanged.
     */
    public int m1_amount_transfer(int blockNo) throws RemoteException {
        logfile.printLog(TAG + "===m1_amount_transfer: blockNo=" + blockNo);
        if (blockNo < 0 || blockNo > 0xFF) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        if (RFReader != null) {
            int ret = RFReader.m1_transfer(blockNo);
            logfile.printLog(TAG + "===m1_increment  ------------ret: " + ret);
            return ret;
        }
        return -1;
    }

    /**
     * Only non-negative amounts are accepted, so the direction of the change is set by the method
     * chosen: increment here, decrement in decreaseValue.
     */
    public int increaseValue(int blockNo, int value) throws RemoteException {
        logfile.printLog(TAG + "===increaseValue: blockNo=" + blockNo + ", value=" + value);
        if (blockNo < 0 || blockNo > 0xFF) {
            logfile.printLog(TAG + "===blockNo error blockNo: " + blockNo);
            return -1;
        }

        if (value < 0) {
            logfile.printLog(TAG + "===blockNo error value: " + value);
            return -1;
        }

        if (RFReader != null) {
            int ret = RFReader.m1_increment(blockNo, value);
            logfile.printLog(TAG + "===m1_increment  ------------ret: " + ret);
            return ret;
        }
        return -1;
    }

    /**
     * Mirrors increaseValue with m1_decrement, using the same range and non-negative checks.
     */
    public int decreaseValue(int blockNo, int value) throws RemoteException {
        logfile.printLog(TAG + "===decreaseValue: blockNo=" + blockNo + ", value=" + value);
        if (blockNo < 0 || blockNo > 0xFF) {
            logfile.printLog(TAG + "===authBlock error blockNo: " + blockNo);
            return -1;
        }

        if (value < 0) {
            logfile.printLog(TAG + "===authBlock error value: " + value);
            return -1;
        }

        if (RFReader != null) {
            int ret = RFReader.m1_decrement(blockNo, value);
            logfile.printLog(TAG + "===decreaseValue, ret: " + ret);
            return ret;
        }

        return -1;
    }

    /**
     * Sends one synchronous request with local buffers and reports true when the result is
     * positive. It leaves cardInfo and the polling thread untouched.
     */
    public boolean isExist() throws RemoteException {
        logfile.printLog(TAG + ": isExist");


        if (RFReader != null) {
            int ret = 0;

            byte[] cardType = new byte[32];
            byte[] Atq = new byte[32];
            ret = RFReader.request(cardType, Atq);
            logfile.printLog(TAG + "===request:" + ret);

            return ret > 0 ? true : false;
        }

        return false;
    }

    /**
     * Clears the listener first so results still in flight are dropped. The reader is closed even
     * when no search thread exists.
     */
    public void stopSearch() throws RemoteException {
        logfile.printLog(TAG + "===stopSearch");
        mOnPassListener = null;
        if (mWorkHandlerThread != null) {
            logfile.printLog(TAG + "===stopSearch release");
            if (mWorkHandler != null) {
                // MESSAGE_STOP_WORK is queued before quitSafely, which still
                // delivers messages already due, so polling is stopped before the looper ends.
                Message m = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK);
                mWorkHandler.sendMessage(m);
            }
            mWorkHandlerThread.getLooper().quitSafely();
            mWorkHandler = null;
            // Nulling mWorkHandler first makes the polling thread stop posting. The interrupt then
            // goes to the looper thread, which quitSafely is already ending.
            mWorkHandlerThread.interrupt();
            mWorkHandlerThread = null;
            logfile.printLog(TAG + "===stopSearch release end");
        }
        enableCardReader(false);
    }

    /**
     * The first call creates the worker thread, and later calls reuse it. Each call replaces the
     * listener, cancels any pending READ_TIMEOUT and posts CARD_READ, which cardFeedback ignores
     * while polling is already running.
     */
    public void searchCard(RFSearchListener onPassListener) throws RemoteException {
        logfile.printLog(TAG + "===searchCard");
        mOnPassListener = onPassListener;
        if (mWorkHandlerThread == null) {
            logfile.printLog(TAG + ": searchCard mWorkHandlerThread");
            // The constructor starts the thread, and startThread then creates mWorkHandler. Both
            // must finish before the removeMessages call below, which dereferences mWorkHandler.
            mWorkHandlerThread = new WorkHandlerThread("RFCARD");
            mWorkHandlerThread.startThread();
        }

        enableCardReader(true);
        mWorkHandler.removeMessages(WorkHandler.MESSAGE_READ_TIMEOUT);
        Message m = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ);
        mWorkHandler.sendMessage(m);
    }

    /**
     * Starts itself in its constructor. HandlerThread.getLooper blocks until the looper is ready,
     * so myLooper is never null afterwards.
     */
    private class WorkHandlerThread extends HandlerThread {
        private Looper myLooper;

        public WorkHandlerThread(String name) {
            super(name); // 指定线程name
            this.start();
            myLooper = this.getLooper();
        }

        /**
         * Assigns the outer mWorkHandler, binding it to this thread's looper.
         */
        public void startThread() {
            mWorkHandler = new WorkHandler(myLooper);
        }
    }

    /**
     * handleMessage runs on the looper thread, while card polling runs on a separate
     * CardNotifyThread. The volatile cardReadNotified flag is what ends the polling loop.
     */
    private class WorkHandler extends Handler {
        public final static int MESSAGE_CARD_READ = 0x0001;
        public final static int MESSAGE_STOP_WORK = 0x0002;
        public final static int MESSAGE_MSRCARD_DATA_OK = 0x0003;
        public final static int MESSAGE_READ_RFCARD = 0x0004;
        public final static int MESSAGE_STOP_RFCARD = 0x0005;
        public final static int MESSAGE_READ_TIMEOUT = 0x0006;
        public final static int MESSAGE_RFREAD_TIMEOUT = 0x0007;
        public final static int MESSAGE_RFREAD_MULTI_CARD = 0x0008;
        public final static int MESSAGE_READ_ERROR = 0x0009;


        /**
         * Lock that guards creating, starting and discarding CardNotify, shared by cardFeedback
         * and the stop paths.
         */
        private final Object cardReadEvent = new Object();
        /**
         * Condition of the polling loop. It is set true just before the thread starts and cleared
         * on detection or on a stop or timeout message.
         */
        private volatile boolean cardReadNotified = false;
        /**
         * Created eagerly, so the first cardFeedback finds it present but not alive and starts it
         * directly.
         */
        private CardNotifyThread CardNotify = new CardNotifyThread();

        byte[] atrBcd = new byte[128];
        /**
         * The polling thread fills mode, Atqa, sak and sn through request and antisel, then copies
         * them into a fresh CardInfo so that later polls can't change data already reported.
         */
        byte[] mode = new byte[32];
        byte[] Atqa = new byte[32];
        byte[] sak = new byte[]{1};

        byte[] sn = new byte[32];

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            logfile.printLog(TAG + "===handleMessage Sub Thread ID------------>" + Thread.currentThread().getId() + " pid " + Binder.getCallingPid() + " Uid " + Binder.getCallingUid() + "--msg----------->" + msg.what);

            switch (msg.what) {
                case MESSAGE_CARD_READ:
                    cardFeedback();
                    break;
                // Clearing the flag ends the loop after the current request returns. Dropping the
                // reference makes the next cardFeedback build a new thread.
                case MESSAGE_STOP_WORK: {
                    if (mWorkHandler != null) {
                        mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    }
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    break;
                }
                // The polling thread has already cleared the flag; this case only discards the
                // thread reference before reporting.
                case MESSAGE_MSRCARD_DATA_OK: {
                    // this handler's own queue: stopSearch may already have cleared mWorkHandler
                    removeMessages(MESSAGE_READ_TIMEOUT);
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    CardInfo cardInfo = (CardInfo) msg.obj;
                    byte[] uidBuff = cardInfo.UID;
                    // Reading ATQA[1] requires that request reported at least two bytes.
                    int pCardType = RFCardType.getCardType(cardInfo.SAK, cardInfo.ATQA[0], cardInfo.ATQA[1], cardInfo.MODE);

                    logfile.printLog(TAG + "===CardNotifyThread()->pCardType " + pCardType);
                    if (mOnPassListener != null) {
                        // Exceptions from the listener are caught so they cannot stop the looper
                        // thread.
                        try {
                            mOnPassListener.onCardPass(pCardType, uidBuff, cardInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                }
                // Stops polling in the same way as STOP_WORK, but keeps the listener and the
                // reader open.
                case MESSAGE_READ_TIMEOUT: {
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }

                    break;
                }
                // The polling flag is left set, so polling continues and each further request
                // returning this code sends another onFail.
                case MESSAGE_RFREAD_MULTI_CARD: {
                    int error = msg.arg1;

                    if (mOnPassListener != null) {
                        try {
                            mOnPassListener.onFail(error, "Multi card");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }


        /**
         * Calls request repeatedly while the flag stays true and exits after a successful read,
         * once the flag is cleared. Results cross back to the looper thread only through messages.
         */
        private class CardNotifyThread extends Thread {
            @Override
            public void run() {
                while (cardReadNotified) {

                    logfile.printLog(TAG + "===request start");


                    // A positive ret means a card answered; ret is also the number of Atqa bytes
                    // copied into the CardInfo below.
                    int ret = RFReader.request(mode, Atqa);
                    logfile.printLog(TAG + "===request:" + ret);
                    if (ret > 0) {

                        logfile.printLog(TAG + "===mode:" + BytesUtil.bytes2HexString(mode));
                        logfile.printLog(TAG + "===Atq:" + BytesUtil.bytes2HexString(Atqa));
                        // Clearing the flag before antisel ends the loop after this pass, so one
                        // detection yields one report.
                        cardReadNotified = false;

                        logfile.printLog(TAG + "===antisel start");
                        int snLen = RFReader.antisel(sn, sak);
                        logfile.printLog(TAG + "===antisel:" + snLen);
                        logfile.printLog(TAG + "===SAK:" + BytesUtil.bytes2HexString(sak));
                        // A negative antisel length is clamped to 0, which makes the UID an empty
                        // array rather than making arraycopy throw.
                        if (snLen < 0) {
                            snLen = 0;
                        }

                        // A new object on every detection, assigned to the outer field, so
                        // authBlock always uses the UID of the most recent card.
                        cardInfo = new CardInfo();
                        cardInfo.MODE = mode[0];
                        cardInfo.SAK = sak[0];
                        cardInfo.UID = new byte[snLen];
                        System.arraycopy(sn, 0, cardInfo.UID, 0, snLen);
                        logfile.printLog(TAG + "===UID:" + BytesUtil.bytes2HexString(cardInfo.UID));
                        cardInfo.ATQA = new byte[ret];
                        System.arraycopy(Atqa, 0, cardInfo.ATQA, 0, ret);
                        // stopSearch may already have cleared the handler; in that case the result
                        // is dropped.
                        if (mWorkHandler != null) {
                            Message msg = mWorkHandler.obtainMessage(MESSAGE_MSRCARD_DATA_OK);
                            msg.obj = cardInfo;
                            mWorkHandler.sendMessage(msg);
                        }
                    } else if(ret==-10499){
                        if (mWorkHandler != null) {
                            Message msg = mWorkHandler.obtainMessage(MESSAGE_RFREAD_MULTI_CARD);
                            // the handler reports the error code from arg1
                            msg.arg1 = ret;
                            mWorkHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }

        /**
         * Runs on the looper thread and starts polling only when the current thread is neither
         * flagged nor alive, so repeated searchCard calls do not start a second poller.
         */
        private void cardFeedback() {

            synchronized (cardReadEvent) {
                if (CardNotify == null) {
                    CardNotify = new CardNotifyThread();
                } else {
                    if (cardReadNotified || CardNotify.isAlive()) {
                        logfile.printLog(TAG + "===CardNotify is working " + cardReadNotified);
                        return;
                    }
                }
                if (CardNotify != null) {
                    cardReadNotified = true;
                    CardNotify.start();
                }
            }
        }
    }
}
