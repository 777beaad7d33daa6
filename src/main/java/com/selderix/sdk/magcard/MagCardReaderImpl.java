/*
 * Reads magnetic stripe cards on a background HandlerThread and reports each result to the latest
 * MagCardListener. searchCard opens the reader, starts the worker if needed, posts a read request
 * and optionally a timeout. The handler then starts a polling thread that waits for a card, parses
 * the raw strip buffer into a Bundle of tracks, PAN, expiry and service code, and posts success or
 * failure back. Threads share the volatile cardReadNotified flag, the CardNotify thread guarded by
 * cardReadEvent, and the stripInfo buffer. stopSearch clears the listener, quits the looper and
 * closes the reader.
 */
package com.selderix.sdk.magcard;

import android.device.MagManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.selderix.file.logfile;
import com.selderix.sdk.magcard.listener.MagCardListener;

/**
 * MagCardReader module to manage mag cards.
 *
 */
public class MagCardReaderImpl {
    private static final String TAG = "UROVO_printLog===>" + MagCardReaderImpl.class.getSimpleName();
    /**
     * Created again by the next searchCard after stopSearch has set it to null.
     */
    private WorkHandlerThread mWorkHandlerThread;
    /**
     * Assigned by startThread and nulled by stopSearch; the polling thread checks it before
     * posting, so results after a stop are dropped.
     */
    private WorkHandler mWorkHandler;
    private MagManager MAGReader;
    /**
     * Replaced on every searchCard, so only the latest caller is notified; null after stopSearch.
     */
    private MagCardListener mOnSearchMagCardListener = null;
    public static MagCardReaderImpl mMagCardReader;

    public static MagCardReaderImpl getInstance() {
        if (mMagCardReader == null) {
            mMagCardReader = new MagCardReaderImpl();
        }
        return mMagCardReader;
    }

    private void enableCardReader(boolean enable) {
        if (MAGReader == null) {
            MAGReader = new MagManager();
        }
        if (enable) {
            MAGReader.open();
        } else {
            MAGReader.close();
        }
    }

    /**
     * The timeout is in seconds: 30 posts a timeout message 30000 ms later, while 0 or less posts
     * none. An earlier pending timeout is removed first, so a repeated call restarts the timer.
     */
    public void searchCard(int timeout, MagCardListener cb) throws RemoteException {
        mOnSearchMagCardListener = cb;
        if (mWorkHandlerThread == null) {
            mWorkHandlerThread = new WorkHandlerThread("MAG-CARD");
            // Must run before mWorkHandler is used below; the thread constructor has already
            // started the thread and fetched its looper.
            mWorkHandlerThread.startThread();
        }
        enableCardReader(true);
        mWorkHandler.removeMessages(WorkHandler.MESSAGE_READ_TIMEOUT);
        Message m = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ);
        // If a polling thread is already active, cardFeedback returns without starting another.
        mWorkHandler.sendMessage(m);
        logfile.printLog(TAG + "===searchCard timeout" + timeout);
        if (timeout > 0)
            mWorkHandler.sendEmptyMessageDelayed(WorkHandler.MESSAGE_READ_TIMEOUT, timeout * 1000);
    }

    public void stopSearch() throws RemoteException {
        logfile.printLog(TAG + "===stopSearch");
        mOnSearchMagCardListener = null;
        if (mWorkHandlerThread != null) {
            if (mWorkHandler != null) {
                Message m = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK);
                mWorkHandler.sendMessage(m);
            }
            // quitSafely still handles messages already due, including the stop message just
            // posted, but drops delayed ones such as a pending timeout.
            mWorkHandlerThread.getLooper().quitSafely();
            mWorkHandler = null;
            mWorkHandlerThread.interrupt();
            mWorkHandlerThread = null;
        }
        // Runs even when no search was started; enableCardReader creates the MagManager if needed.
        enableCardReader(false);
    }

    private class WorkHandlerThread extends HandlerThread {
        private Looper myLooper;

        public WorkHandlerThread(String name) {
            super(name);
            start();
            // getLooper blocks until the started thread has prepared its looper, so myLooper is
            // never null here.
            myLooper = getLooper();
        }

        public void startThread() {
            mWorkHandler = new WorkHandler(myLooper);
        }
    }

    private class WorkHandler extends Handler {
        /**
         * Lock guarding CardNotify between the handler thread and its state checks.
         */
        private final Object cardReadEvent = new Object();
        /**
         * The polling loop runs while this is true; clearing it is what stops the loop, since the
         * loop never checks for interruption.
         */
        private volatile boolean cardReadNotified = false;
        /**
         * Created up front so the first read can start it. The result, timeout and stop cases null
         * it, and cardFeedback then makes a new one, since a Thread can be started only once.
         */
        private CardNotifyThread CardNotify = new CardNotifyThread();

        public static final int MESSAGE_CARD_READ = 1;
        public static final int MESSAGE_STOP_WORK = 2;
        public static final int MESSAGE_MSRCARD_DATA_OK = 3;
        public static final int MESSAGE_MSRCARD_DATA_FAIL = 4;
        public static final int MESSAGE_SHOW_READ_CARD = 5;
        public static final int MESSAGE_READ_TIMEOUT = 6;

        /**
         * Raw strip data filled by getAllStripInfo on the polling thread; its layout is read in
         * CardNotifyThread.
         */
        byte[] stripInfo = new byte[1024];

        public WorkHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            logfile.printLog(TAG + "===handleMessage Sub Thread ID------------>" + Thread.currentThread().getId() + "--msg----------->" + msg.what);
            switch (msg.what) {
                case MESSAGE_CARD_READ:
                    cardFeedback();
                    break;

                case MESSAGE_MSRCARD_DATA_OK:
                    // Cancels the timeout so it cannot fire after a successful read.
                    if (mWorkHandler != null)
                        mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    // The Bundle built by the polling thread before it posted this message.
                    Bundle cardInfo = (Bundle) msg.obj;
                    if (mOnSearchMagCardListener != null)
                        try {
                            mOnSearchMagCardListener.onSuccess(cardInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;

                case MESSAGE_MSRCARD_DATA_FAIL:
                    if (mWorkHandler != null)
                        mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    if (mOnSearchMagCardListener != null)
                        try {
                            // A read that returned no strip data is reported as error code 90 with
                            // an empty message.
                            mOnSearchMagCardListener.onError(90, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    break;
                // The reader stays open after a timeout; only stopSearch closes it.
                case MESSAGE_READ_TIMEOUT:
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    if (mOnSearchMagCardListener != null)
                        try {
                            mOnSearchMagCardListener.onTimeout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
                // Posted by stopSearch after the listener was cleared, so nothing is reported
                // here.
                case MESSAGE_STOP_WORK:
                    if (mWorkHandler != null)
                        mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            CardNotify.interrupt();
                            CardNotify = null;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Three cases apply. With no thread, a new one is made and started. If the flag is set or
         * the thread is alive, it returns. Otherwise a prepared but unstarted thread is started.
         */
        private void cardFeedback() {
            synchronized (cardReadEvent) {
                if (CardNotify == null) {
                    CardNotify = new CardNotifyThread();
                } else if (cardReadNotified || CardNotify.isAlive()) {
                    logfile.printLog(TAG + "===CardNotify is working " + cardReadNotified);
                    return;
                }

                if (CardNotify != null) {
                    cardReadNotified = true;
                    CardNotify.start();
                }
            }
        }

        private class CardNotifyThread extends Thread {
            @Override
            public void run() {
                // Checks for a card again at once, without pausing, whenever checkCard returns
                // nonzero.
                while (cardReadNotified) {
                    if (MAGReader.checkCard() != 0)
                        continue;
                    if (MAGReader.getAllStripInfo(stripInfo) > 0) {
                        Bundle cardInfo = new Bundle();
                        // Defaults ensure every key is present even when a track is missing.
                        cardInfo.putString("TRACK1", "");
                        cardInfo.putString("TRACK2", "");
                        cardInfo.putString("TRACK3", "");
                        cardInfo.putString("PAN", "");
                        cardInfo.putString("EXPIRED_DATE", "");
                        cardInfo.putString("SERVICE_CODE", "");
                        // Each track is stored as a length byte followed by its data
                        int len = stripInfo[1] & 0xFF;
                        if (len != 0) {
                            String track1 = new String(stripInfo, 2, len);
                            cardInfo.putString("TRACK1", track1);
                        }
                        // Read even when track1 is empty: with len 0, the track2 length is at byte
                        // 3 and its data starts at byte 4.
                        int len2 = stripInfo[len + 3] & 0xFF;
                        String track2 = "";
                        if (len2 != 0) {
                            track2 = new String(stripInfo, len + 4, len2);
                        }
                        cardInfo.putString("TRACK2", track2.trim());
                        // With no track2, only track3 is stored; PAN, expiry and service code stay
                        // empty.
                        if (TextUtils.isEmpty(track2)) {
                            int len3 = stripInfo[len + 5 + len2] & 0xFF;
                            if (len3 != 0) {
                                String track3 = new String(stripInfo, len + 6 + len2, len3);
                                cardInfo.putString("TRACK3", track3.trim());
                            }
                        } else {
                            // PAN is the text before the first '=', expiry the next 4 characters
                            // and service code the 3 after those. For example, "9876=ABCDEFG"
                            // gives PAN "9876", expiry "ABCD" and service code "EFG".
                            int index = track2.indexOf("=");
                            if (index != -1) {
                                String pan = track2.substring(0, index);
                                cardInfo.putString("PAN", pan);
                                if (TextUtils.isEmpty(track2.substring(index + 1))) {
                                    cardInfo.putString("EXPIRED_DATE", "");
                                    cardInfo.putString("SERVICE_CODE", "");
                                } else {
                                    // Fewer than 4 characters after '=' leaves both expiry and
                                    // service code empty.
                                    if (track2.length() < 4 + index + 1) {
                                        cardInfo.putString("EXPIRED_DATE", "");
                                        cardInfo.putString("SERVICE_CODE", "");
                                    } else {
                                        String validTime = track2.substring(index + 1, 4 + index + 1);
                                        cardInfo.putString("EXPIRED_DATE", validTime);
                                        // Exactly 4 to 6 characters after '=' sets the expiry but
                                        // leaves the service code empty.
                                        if (track2.length() < 3 + 4 + index + 1) {
                                            cardInfo.putString("SERVICE_CODE", "");
                                        } else {
                                            String seviceCode = track2.substring(4 + index + 1, 3 + 4 + index + 1);
                                            cardInfo.putString("SERVICE_CODE", seviceCode);
                                        }
                                    }
                                }

                            }
                            int len3 = stripInfo[len + 5 + len2] & 0xFF;
                            if (len3 != 0) {
                                String track3 = new String(stripInfo, len + 6 + len2, len3);
                                cardInfo.putString("TRACK3", track3.trim());
                            }
                        }
                        logfile.printLog(TAG + "===onCardSwiped");
                        // Clearing the flag ends the loop after this one card; the handler then
                        // drops this thread object.
                        cardReadNotified = false;
                        if (mWorkHandler != null) {
                            Message msg = mWorkHandler.obtainMessage(MESSAGE_MSRCARD_DATA_OK);
                            msg.obj = cardInfo;
                            mWorkHandler.sendMessage(msg);
                        }
                    } else {
                        // No strip data also ends the loop, and a failure is posted instead of a
                        // result.
                        cardReadNotified = false;
                        if (mWorkHandler != null)
                            mWorkHandler.sendEmptyMessage(MESSAGE_MSRCARD_DATA_FAIL);
                    }
                }
            }
        }
    }
}
