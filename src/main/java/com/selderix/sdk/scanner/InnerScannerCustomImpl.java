/*
 * Runs a camera barcode scan inside a caller-supplied ViewGroup through the decoder library, with
 * each step carried out on the main looper by PortalHandler. startScan records the camera id,
 * timeout and disabled symbology names, then posts MSG_SCAN_START. The handler enables every code
 * type the engine lists, disables the named ones, attaches the decoder's preview to the view,
 * starts decoding and arms a delayed timeout. A decode reaches receivedDecodedData, which stops
 * decoding and posts MSG_SCAN_SUCCESS. Success, timeout and stop each run closeCamera before the
 * listener is told, and all state lives in one shared instance that carries over between scans.
 */
package com.selderix.sdk.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.dallafen.client.ChineseHandle;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.SymbologyData;
import com.quatevia.barcode.SymbologySettingItem;
import com.quatevia.barcode.camera.DecoderLibrary;
import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.scanner.listener.ScannerListener;

public class InnerScannerCustomImpl implements DecoderLibrary.DecoderLibraryCallBack {
    /**
     * What codes for PortalHandler; each posted message selects one branch of its switch.
     */
    private static final int MSG_SCAN_TIMEOUT = 1;
    private static final int MSG_SCAN_INIT = 2;
    private static final int MSG_SCAN_START = 3;
    private static final int MSG_SCAN_CANCEL = 5;
    private static final int MSG_SCAN_SUCCESS = 6;

    private static final String TAG = "UROVO_printLog===>" + InnerScannerCustomImpl.class.getSimpleName();

    /**
     * Shared instance. Only the application context of the first context passed to getInstance
     * is kept; later calls return the same object.
     */
    public static InnerScannerCustomImpl mInnerScannerCustom = null;
    long BULK_MODE_DELAY_MS =100;
    private PortalHandler mHandler;
    private ScannerListener mOnScannedListener;
    public Context mContext;
    private DecoderLibrary mDecodeLibrary;
    public View cameraPreview;
    /**
     * Static torch state; switchFlash and closeCamera keep it in step with the last switchTorch
     * call, so the torch is toggled only when a request differs from it.
     */
    private static boolean IS_OpenFlash = false;


    private static final long BULK_MODE_SCAN_DELAY_MS = 100;
    /**
     * 0 selects the front camera and any other value the back one; the torch is switched only when
     * this is 1.
     */
    private int mCameraId =1;
    public ViewGroup mView ;
    /**
     * Scan timeout in seconds; 0 or less posts no timeout message, so the scan then ends only on a
     * decode or stopScan.
     */
    private int timeOut = 30;

    public InnerScannerCustomImpl(Context context) {
        mContext = context;
        // Bound to the main looper, so start, timeout, success and cancel all run on the main
        // thread in the order they were posted.
        mHandler = new PortalHandler(mContext.getMainLooper());
    }

    /**
     * Get Instance of the InnerScannerCustomImpl
     */
    public static InnerScannerCustomImpl getInstance(Context context) {
        if (mInnerScannerCustom == null) {
            mInnerScannerCustom = new InnerScannerCustomImpl(context.getApplicationContext());
        }
        return mInnerScannerCustom;
    }

    /**
     * 开始扫描
     * startScan
     */
    public void startScan(Context context, View view, Bundle data, ScannerListener onScannedListener) {
        Ped.getBundleStringLogOut(TAG + "===startScan",data);
        if (mHandler == null)
            mHandler = new PortalHandler(mContext.getMainLooper());
        if(mContext == null){
            mContext = context;
        }
        // The cast requires a ViewGroup; the preview is added into it later, when MSG_SCAN_START
        // is handled.
        mView=(ViewGroup) view;
        // When the bundle lacks the keys, the back camera (1) and 30 seconds are used.
        mCameraId = data.getInt("cameraId",1);
        timeOut = data.getInt("timeOut",30);
        // May be null, in which case every symbology the engine lists stays enabled.
        String[] codeTypeList_disable = data.getStringArray("codeType_disable");
        logfile.printLog(TAG+"===codeTypeList_disable: "+codeTypeList_disable);
         mOnScannedListener = onScannedListener;
        if (mHandler!=null) {
            // The work is posted rather than done here, so camera setup runs on the main looper;
            // the timeout travels in arg1 and the disabled names in obj.
            Message msg = mHandler.obtainMessage(MSG_SCAN_START);
            msg.arg1 = timeOut;
            msg.obj = codeTypeList_disable;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 停止扫描
     * stop
     */
    public void stopScan() {
        logfile.printLog(TAG+"===stopScan");
        if (null != mHandler) {
            // The listener goes with the message, so a scan started before it is handled keeps its own.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_CANCEL, mOnScannedListener));

        }
    }

    /**
     * 闪光灯
    * */
    public void switchFlash(boolean isOpenFlash){
        logfile.printLog(TAG+"===switchFlash: "+isOpenFlash);
        // Acts only on the back camera and only while a decoder exists; a request equal to the
        // current torch state does nothing.
        if (mDecodeLibrary != null && mCameraId ==1) {
            if (isOpenFlash  && !IS_OpenFlash) {
                mDecodeLibrary.switchTorch(true);
                IS_OpenFlash = true;
            } else if (!isOpenFlash && IS_OpenFlash) {
                mDecodeLibrary.switchTorch(false);
                IS_OpenFlash = false;
            }
        }

    }

    /**
     * 开始扫描
     * */
    public  void startScanning(int timeOut,String[] codeTypeList_disable) {
        // Called from MSG_SCAN_START on the main thread. If initialization leaves mDecodeLibrary
        // null, only the timeout is armed.
        initializeAndStartBarcodeScanning( codeTypeList_disable);
        if (mDecodeLibrary != null) {
            mDecodeLibrary.startCameraPreview();
            mDecodeLibrary.startDecoding();
        }
        // Any timeout left from an earlier scan is dropped before a new one is armed; for example,
        // timeOut 30 posts MSG_SCAN_TIMEOUT 30000 ms later.
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        if (timeOut > 0 ) {
            mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, timeOut * 1000);
        }
    }

    /**
     * 初始扫描设置
     * initializeAndStartBarcodeScanning
     */
    private void initializeAndStartBarcodeScanning(String[] codeTypeList_disable ) {
        // Initialize the decode engine with its licence key
        DecodeEngine.init(mContext, "YOUR_DECODE_ENGINE_LICENSE_KEY");
        // Set up the symbologies you wish to use
        setSymbologySettings(codeTypeList_disable );
        // Obtain the decoder and select the camera
        try {
            // The decoder is fetched again on every scan, because closeCamera sets the field to
            // null; an exception here is only printed, and the null check below decides whether
            // the preview is attached.
            mDecodeLibrary = DecoderLibrary.sharedObject(mContext);
            if(mCameraId == 0){
                //前置摄像头
                mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.FrontFacing);
            }else {
                //后置摄像头 1
                mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.BackFacing);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (mDecodeLibrary == null) {
            // No decoder: nothing is shown, and the scan ends in its timeout or stop.
            return;
        }
        // Registers this object so that decode results arrive at receivedDecodedData.
        mDecodeLibrary.setCallback(this);
        cameraPreview = mDecodeLibrary.getCameraPreview();
        // A scan started again before the last one ended finds the shared preview still shown.
        if (cameraPreview.getParent() != null) {
            ((ViewGroup) cameraPreview.getParent()).removeView(cameraPreview);
        }
        // mView is still the caller's view here, because the handler clears it only when no
        // MSG_SCAN_START is pending.
        mView.addView(cameraPreview);
    }


    /**
     * receivedDecodedData
     * @param symbologyData
     */
    @Override
    public void receivedDecodedData(SymbologyData symbologyData) {
        // Decoding is stopped and the text is handed to the handler, so closeCamera and the
        // listener run on the main thread rather than here.
        logfile.printLog(TAG + "===receivedDecodedData");
        stopScanning();
        if (mHandler == null) {
            return;
        }
        byte[] byteBarcodeData = symbologyData.getBytes();

        // A null byte array posts nothing, and the scan then ends only by timeout or stop.
        if (byteBarcodeData != null) {
            int length = symbologyData.getByteCount();
            // Each signed byte is widened to the range 0..255 before conversion; for example, byte
            // -1 becomes 255.
            int[] unsignedBytes = new int[byteBarcodeData.length];
            for (int i = 0; i < byteBarcodeData.length; i++) {
                unsignedBytes[i] = byteBarcodeData[i] & 0xff;
            }
            String result = ChineseHandle.chineseBarcode(unsignedBytes);
            logfile.printLog(TAG + "+==result: " + result);
            Message message = Message.obtain(mHandler, MSG_SCAN_SUCCESS);
            Bundle data = new Bundle();
            data.putString("data", result);
            // The decoder's own byte count is stored alongside the text, but the handler reads
            // only "data".
            data.putInt("length", length);
            message.setData(data);
            message.sendToTarget();
        }
    }

    /**
     * 停止扫描
     * stopScanning
     */
    public  void stopScanning() {
        // Read once: closeCamera may clear the field on the main thread meanwhile.
        DecoderLibrary decodeLibrary = mDecodeLibrary;
        if (decodeLibrary != null) {
            decodeLibrary.stopDecoding();
            decodeLibrary.stopCameraPreview();
        }
    }



    /**
     * 关闭相机
     * closeCamera
     */

    public void closeCamera() {
        // Runs on the main thread from every ending message. removeAllViews clears the preview
        // along with anything else the caller placed in mView.
        if (cameraPreview != null) {
            mView.removeAllViews();
        }
        cameraPreview = null;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }
        if (mDecodeLibrary != null) {
            // The torch is turned off before the camera closes, so IS_OpenFlash is false for the
            // next scan.
            if (IS_OpenFlash) {
                mDecodeLibrary.switchTorch(false);
                IS_OpenFlash = false;
            }
            mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
            mDecodeLibrary.closeCamera();
        }
        // Null tells switchFlash and stopScanning that no scan is open.
        mDecodeLibrary = null;
    }

    /**
     * 设置条码类型
     * setSymbologySettings
     */
    private  void setSymbologySettings(String[] codeTypeList_disable ) {
        SymbologySettingItem[] symItem = DecodeEngine.GetCodeTypeList();
        logfile.printLog(TAG+"===setSymbologySettings");
        // A null list from the engine leaves every setting untouched and skips the disable step as
        // well.
        if (symItem == null) {
            return;
        }
        // Every listed type is first switched on (1), then each disabled name is switched off (0),
        // so the disable list wins; for example, types [X, Y, Z] with disable [Y] leave X and Z on
        // and Y off.
        for (int i = 0; i < symItem.length; i++) {
            if (symItem[i] != null) {
                String symName = symItem[i].getName();
                logfile.printLog(TAG+"===symName: "+symName);
                DecodeEngine.setCodeTypeOnAndOff(symName, 1);
            }
        }
        logfile.printLog(TAG+"===codeTypeList_disable");
        // Names are passed to the engine exactly as given; a null array disables nothing.
        if ((codeTypeList_disable !=null) && codeTypeList_disable.length>=0 ) {
            for (int i = 0; i < codeTypeList_disable.length; i++) {
                String symName = codeTypeList_disable[i];
                logfile.printLog(TAG + "===codeTypeList_disable: " + symName);
                DecodeEngine.setCodeTypeOnAndOff(symName, 0);
            }
        }
    }



    /**
     * Runs every scan step in posting order on the main looper; every branch except MSG_SCAN_START
     * ends the scan.
     */
    private class PortalHandler extends Handler {
        public PortalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_SUCCESS: {
                    // The camera is torn down before onSuccess, so the listener can start a new
                    // scan right away; the pending start then keeps mView and the listener from
                    // being cleared below.
                    closeCamera();
                    Bundle data = msg.getData();
                    String result = data.getString("data");
                    if (mOnScannedListener != null) {
                            mOnScannedListener.onSuccess(result);
                            }
                }
                break;
                case MSG_SCAN_TIMEOUT:
                    closeCamera();
                    // Reports through the current listener, which is still set because no ending
                    // message has been handled since the start.
                    if (mOnScannedListener != null) {
                        mOnScannedListener.onTimeout();
                    }
                    break;
                case MSG_SCAN_START:
                    int timeOut = msg.arg1;
                    String[] codeTypeList_disable = (String[]) msg.obj;
                    startScanning(timeOut,codeTypeList_disable);
                    break;
                case MSG_SCAN_CANCEL:
                    closeCamera();
                    // Uses the listener captured when stopScan posted the message, not
                    // mOnScannedListener, which a newer startScan may have replaced.
                    if (msg.obj != null) {
                        ((ScannerListener) msg.obj).onCancel();
                    }
                    break;
                default:
                    break;
            }
            // An ended scan lets go of the caller's view and listener, unless another waits to start.
            if (msg.what != MSG_SCAN_START && !hasMessages(MSG_SCAN_START)) {
                mView = null;
                mOnScannedListener = null;
            }
        }
    }


}
