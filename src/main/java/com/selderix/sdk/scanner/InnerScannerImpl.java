/*
 * Runs a barcode scan in a full-screen CaptureDialog and reports the outcome to a ScannerListener,
 * with the dialog shown, dismissed and timed out on the main looper through PortalHandler.
 * startScan refuses to begin while a dialog is showing or mWorkLonely is set, then posts
 * MSG_SCAN_START with the caller's bundle and timeout. The handler adds timeOut and cameraId to
 * the bundle, shows the dialog and arms MSG_SCAN_TIMEOUT. A scan ends through onDecodeComplete,
 * the dialog's cancel listener, the timeout message or stopScan, and each of these clears
 * mWorkLonely and releases the dialog.
 */
package com.selderix.sdk.scanner;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dallafen.client.CaptureDialog;
import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.scanner.listener.ScannerListener;

public class InnerScannerImpl implements CaptureDialog.DecodeCallback {
    private static final String TAG = "UROVO_printLog===>" + InnerScannerImpl.class.getSimpleName();

    private static final int MEG_INNER_TIMEOUT = 1;
    private static final int MSG_SCAN_TIMEOUT = 2;
    private static final int MSG_SCAN_START = 3;
    private static final int MSG_SCAN_STOP = 4;
    private static final int MSG_SCAN_CANCEL = 5;


    public static InnerScannerImpl mInnerScanner = null;
    /**
     * Set by startScan until the scan ends; together with a showing dialog it blocks a second
     * startScan.
     */
    private boolean mWorkLonely = false;

    /**
     * Passed to the dialog in the bundle under the key "cameraId".
     */
    int mCameraId =1;

    boolean hwScanner;

    private PortalHandler mHandler;
    private ScannerListener mOnScannedListener;
    public Context mContext;
    CaptureDialog captureDialog;

    public InnerScannerImpl(Context context) {
        mContext = context;
        // Bound to the main looper, so the dialog is shown and dismissed on the main thread.
        mHandler = new PortalHandler(mContext.getMainLooper());
    }

    /**
     * Get Instance of the InnerScannerImpl
     */
    public static InnerScannerImpl getInstance(Context context) {
        if (mInnerScanner == null) {
            mInnerScanner = new InnerScannerImpl(context.getApplicationContext());
        }
        return mInnerScanner;
    }

    /**
     * 解码回调
     * decode callback
     *
     * @param res
     */
    @Override
    public void onDecodeComplete(final int res, String result) {
        // A res of 0 reports onSuccess with the result; -2001 reports both onCancel and
        // onError(-2001); any other code becomes onError(-2999).
        mWorkLonely = false;
        if (mHandler != null) {
            // The timeout is removed first, so a pending MSG_SCAN_TIMEOUT cannot follow this
            // result with onTimeout.
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }
        logfile.printLog(TAG + "onScanResult start ");
        if (mOnScannedListener != null) {
                try{
                    if (res == 0) {
                        logfile.printLog(TAG + "===result：" + result);
                        mOnScannedListener.onSuccess(result);
                    } else {
                        if (-2001 == res) {
                            mOnScannedListener.onCancel();
                            mOnScannedListener.onError(-2001, "");
                        } else {
                            mOnScannedListener.onError(-2999, "");
                        }
                    }
                    // Cleared only when the listener calls return normally; an exception is
                    // printed and leaves the listener set.
                    mOnScannedListener = null;
                }catch (Exception e){
                    e.printStackTrace();
                }
        }
        logfile.printLog(TAG + "===onDecodeComplete start ");
        if (captureDialog != null && captureDialog.isShowing())
            captureDialog.dismiss();
        // An ended scan's dialog, and the caller's Activity with it, are let go.
        captureDialog = null;
        logfile.printLog(TAG + "===onScanResult end ");
    }

    /**
     * showScanDialog
     * 解码进度提示条
     */
    void showScanDialog(Bundle mBundle) {
        logfile.printLog(TAG + "===decoder showScanDialog start ");
        // Built with the context from the latest startScan; the bundle arrives from MSG_SCAN_START
        // carrying timeOut in milliseconds and cameraId.
        captureDialog = new CaptureDialog(mContext, this, mBundle);
        Window win = captureDialog.getWindow();
        // FLAG_ALT_FOCUSABLE_IM keeps the window from interacting with the input method, and the
        // dim and blur behind it are cleared.
        win.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        win.setGravity(Gravity.BOTTOM);
        win.getDecorView().setPadding(0, 0, 0, 0);
        captureDialog.setCanceledOnTouchOutside(false);
        // A cancel, such as a back press, clears the busy flag at once so startScan can run again,
        // and passes the listener to MSG_SCAN_CANCEL, which reports onCancel.
        captureDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mWorkLonely = false;
                dialog.dismiss();
                if (mHandler != null) {
                    // The listener goes with the message, so a scan started before it is handled
                    // keeps its own.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_CANCEL, mOnScannedListener));
                    mOnScannedListener = null;
                }
            }
        });

        WindowManager.LayoutParams lp = win.getAttributes();
        // A window the full width and height of the screen, anchored at the bottom by the gravity
        // set above.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int displayHeight = wm.getDefaultDisplay().getHeight();
        lp.x = 0;
        lp.y = displayHeight;
        win.setAttributes(lp);
        //view隐藏虚拟按键
        win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        captureDialog.show();
        // The dialog holds the caller's Activity: unless another scan waits to start, it is let go.
        if (!mHandler.hasMessages(MSG_SCAN_START)) {
            mContext = mContext.getApplicationContext();
        }
        logfile.printLog(TAG + "===decoder showScanDialog end ");
    }

    /**
     * 开始扫描
     * startScan
     */
    public void startScan(Context context, Bundle data, int cameraId, long timeOut, ScannerListener onScannedListener) throws Exception {
        Ped.getBundleStringLogOut( TAG + "===startScan",data);
        logfile.printLog(TAG + "timeOut: " + timeOut);
        // A null listener or bundle returns silently, with no callback at all.
        if (onScannedListener == null) {
            return;
        }
        if (data == null) {
            return;
        }
        // The context and camera are recorded even when the busy check below rejects the call.
        mContext = context;
        mCameraId = cameraId;
        // A showing dialog or a scan not yet ended blocks a new scan.
        if ((captureDialog != null && captureDialog.isShowing()) || mWorkLonely) {
            logfile.printLog(TAG + "===startScan working");
            return;
        }
        // Set on the caller's thread before the message is posted, so a second call made before
        // the handler runs is rejected.
        mWorkLonely = true;
        logfile.printLog(TAG+"===startScan "+ mCameraId );
        mOnScannedListener = onScannedListener;
        if (null != mHandler) {
            Message msg = mHandler.obtainMessage(MSG_SCAN_START);
            // Seconds narrowed to int for arg1; the handler multiplies by 1000, so 20 becomes
            // 20000 ms both in the bundle and for the timeout message.
            msg.arg1 = (int) timeOut;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * stop
     * 停止扫描
     */
    public void stopScan() throws Exception {
        logfile.printLog(TAG+"===stopScan "+ mCameraId+hwScanner);
        // The flag clears at once. Dismissal and onCancel happen when the handler processes
        // MSG_SCAN_STOP, which carries the stopped scan's listener.
        mWorkLonely = false;
        if (null != mHandler) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_STOP, mOnScannedListener));
            mOnScannedListener = null;
        }
    }


    /**
     * PortalHandler
     */
    private class PortalHandler extends Handler {
        public PortalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The dialog is dismissed rather than cancelled, so its cancel listener does not
                // run and only onTimeout is reported.
                case MSG_SCAN_TIMEOUT:
                    if (mHandler != null) {
                        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    }
                    mWorkLonely = false;
                    if (captureDialog != null && captureDialog.isShowing())
                        captureDialog.dismiss();
                    captureDialog = null;
                    if (mOnScannedListener != null) {
                        mOnScannedListener.onTimeout();
                        mOnScannedListener = null;
                    }
                    break;
                case MSG_SCAN_START:
                    int timeOut = msg.arg1;
                    // A dialog still showing from an earlier scan is dismissed before the new one
                    // replaces captureDialog.
                    if (captureDialog != null && captureDialog.isShowing())
                        captureDialog.dismiss();
                    Bundle bundle = (Bundle) msg.obj;
                    // Writes into the caller's own bundle, which is changed in place.
                    bundle.putLong("timeOut",timeOut*1000);
                    bundle.putInt("cameraId",mCameraId);
                    showScanDialog(bundle);
                    if (mHandler != null) {
                        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    }
                    // A timeOut of 0 or less arms no handler timeout; the dialog still receives
                    // the value in the bundle.
                    if (timeOut > 0 && mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT,
                                timeOut * 1000);
                    }
                    break;
                case MSG_SCAN_CANCEL:
                // Stop and cancel are handled the same way: both report onCancel to the listener
                // they carry, if it was still set.
                case MSG_SCAN_STOP:
                    if (mHandler != null) {
                        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    }
                    if (captureDialog != null && captureDialog.isShowing())
                        captureDialog.dismiss();
                    captureDialog = null;
                    if(msg.obj != null){
                        ((ScannerListener) msg.obj).onCancel();
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
