/*
 * Shows a camera barcode-scanning dialog. The constructor reads options from a Bundle, onCreate
 * creates the handler, and each onStart inflates the layout, configures the decode engine and
 * queues a delayed decode message. That message attaches the decoder's camera preview and starts
 * decoding. The decoder library then calls receivedDecodedData, which stops scanning and posts the
 * decoded text to CaptureDialogHandler, which passes it to the DecodeCallback as code 0, or as -1
 * when the text is null; the exit button reports -2001 instead. dismiss shuts the camera down and
 * clears the decoder and handler fields, which the result path reads only once.
 */
package com.dallafen.client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.SymbologyData;
import com.quatevia.barcode.SymbologySettingItem;
import com.quatevia.barcode.camera.DecoderLibrary;
import com.selderix.file.logfile;
import com.selderix.urovosdklibs.R;

public class CaptureDialog extends Dialog implements DecoderLibrary.DecoderLibraryCallBack {
    private static final String TAG = "SELDERIX_printLog===>CaptureDialog";

    /**
     * 对话框根视图
     */
    private View mView;
    /**
     * 定义上下文
     */
    private Context mContext;
    /**
     * 相机
     */
    private int cameraId = 1;
    /**
     * 扫描头类型
     */
    private int scannerType = 0;
    /**
     * 标题
     */
    private String title;
    /**
     * 上提示语
     */
    private String upString;
    /**
     * 下提示语
     */
    private String downString;
    /**
     * 超时时间
     */
    private long timeOut = 30000L;
    /**
     * 禁用码制清单
     */
    private String[] codeTypeList_disable;
    private TextView titleTextView;
    private TextView upTextView;
    private TextView downTextView;
    private Button exitScan;
    private Button switchScan;

    /**
     * 解码消息的默认延时
     */
    private static final long BULK_MODE_SCAN_DELAY_MS = 100L;
    /**
     * Message code removed from the handler queue when the front camera is set up.
     */
    private static final int MEG_INNER_TIMEOUT    = 1;
    /**
     * Message code the handler treats as a request to copy the license file into key storage while
     * no license is held.
     */
    private static final int DELAY_License = 1000;
    /**
     * CaptureDialog Handler
     */
    private CaptureDialogHandler handler;

    /**
     * Shared decoder obtained in setupView; it is null when that lookup failed or after dismiss,
     * so most uses check it first.
     */
    private DecoderLibrary mDecodeLibrary;
    private CheckBox lightCheckBox;

    /**
     * Preview view taken from the decoder and added to captureView; dismiss empties captureView
     * only while this is set.
     */
    private View cameraPreview;
    private LinearLayout captureView;
    /*
     * ViewfinderView的视频界面
     */
    private ViewfinderView viewfinderView;
    /**
     * 解码结果回调
     */
    DecodeCallback mDecodeCallback;
    /**
     * 是否存在有效的license
     */
    private boolean hasLicense        = true;
    /**
     * 接口回调
     */
    public interface DecodeCallback {
        /**
         * decodeCode is 0 with the decoded text, -1 with an empty string when no text came back,
         * or -2001 with an empty string when the user presses exit.
         */
        public void onDecodeComplete(int decodeCode, String decodeData);
    }

    /**
     * 构造器
     *
     * @param context
     * @param callBack
     * @param bundle 参数：cameraId(0-前置，1-后置)、scannerType、title、upPromptString、downPromptString、timeOut、codeType_disable
     */
    public CaptureDialog(Context context, DecodeCallback callBack, Bundle bundle) {
        super(context, R.style.captureDialogStyle);
        mContext = context;
        mDecodeCallback = callBack;
        // The bundle must be non-null. Absent keys fall back to the back camera (1), scanner type
        // 0 and a 50000 ms timeout, while missing prompt strings stay null and display as empty
        // text.
        cameraId = bundle.getInt("cameraId", 1);
        scannerType = bundle.getInt("scannerType", 0);
        title = bundle.getString("title");
        upString = bundle.getString("upPromptString");
        downString = bundle.getString("downPromptString");
        timeOut = bundle.getLong("timeOut", 50000);
        codeTypeList_disable = bundle.getStringArray("codeType_disable");
        logfile.printLog("cameraId=" + cameraId + ", scannerType=" + scannerType + ", title=" + title + ", upString=" + upString + ", downString=" + downString + ", timeOut=" + timeOut);
    }

    @Override
    public void cancel() {
        logfile.printLog(TAG + "===cancel ");
        super.cancel();
    }

    @Override
    public void dismiss() {
        logfile.printLog(TAG + "===dismiss cameraId = " + cameraId);
        // Removing the preview view takes the camera surface out of the layout before the camera
        // is closed below.
        if (captureView != null && cameraPreview != null) {
            captureView.removeAllViews();
        }
        // Drops any pending preview restart so it cannot run after the decoder has been released.
        if (handler != null){
            handler.removeMessages(R.id.restart_preview);
        }
        closeCamera();
        logfile.printLog(TAG + "===dismiss");
        // Once these are null, a late handler message or decoder result finds nothing to act on.
        cameraPreview = null;
        mDecodeLibrary = null;
        handler = null;
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while this dialog's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        hasLicense        = true;
        // The no-argument Handler binds to the creating thread's looper, so its messages run on
        // that thread. setupView needs it to exist before it can schedule the first decode.
        handler = new CaptureDialogHandler();
        logfile.printLog(TAG+"===onCreate");
    }


    @Override
    protected void onStart() {
        logfile.printLog(TAG + "===onStart ");
        // The view is inflated again on every start, so the layout fields always refer to the
        // latest inflation.
        setupView();
        super.onStart();
    }

    private void setupView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mView = inflater.inflate(R.layout.dialog_capture, null);
        setContentView(mView);

        captureView = findViewById(R.id.capture_preview_scan);
        viewfinderView = mView.findViewById(R.id.viewfinder_view);
        lightCheckBox = mView.findViewById(R.id.light);

        titleTextView = mView.findViewById(R.id.title_tv);
        upTextView = mView.findViewById(R.id.up_tv);
        downTextView = mView.findViewById(R.id.down_tv);
        titleTextView.setText(title);
        upTextView.setText(upString);
        downTextView.setText(downString);
        exitScan = mView.findViewById(R.id.scan_exit);
        switchScan = mView.findViewById(R.id.scan_switch);
        exitScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here; the callback receives -2001 and an empty
                // string and decides what follows.
                mDecodeCallback.onDecodeComplete(-2001, "");
            }
        });

        // The front camera (0) gets no torch toggle.
        if (cameraId == 0) {
            lightCheckBox.setVisibility(View.GONE);
        }
        lightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (mDecodeLibrary != null) {
                    mDecodeLibrary.switchTorch(checked);
                }
            }
        });
        // The engine is initialised before setSymbologySettings queries its symbology list.
        DecodeEngine.init(mContext, "YOUR_DECODE_ENGINE_LICENSE_KEY");
        setSymbologySettings();
        try {
            // If obtaining the decoder throws, mDecodeLibrary stays null and the decode message
            // later does nothing.
            mDecodeLibrary = DecoderLibrary.sharedObject(mContext);
            if (cameraId == 0) {
                mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.FrontFacing);
            } else {
                mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.BackFacing);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No decoder: the dialog shows no preview, and the scan ends in its timeout or exit.
        if (mDecodeLibrary != null) {
            mDecodeLibrary.setCallback(this);  // 解码回调
        }
        // The black background covers the area until startScanning switches it to transparent over
        // the live preview.
        viewfinderView.setVisibility(View.VISIBLE);
        viewfinderView.setBackgroundResource(R.color.black);

        if (handler != null) {
            if(cameraId==1)//后摄像机重置灯光  关闭摄像机
            {
                // Unchecking the box here also fires the listener above, which calls
                // switchTorch(false) a second time.
                if(lightCheckBox.isChecked()){
                    mDecodeLibrary.switchTorch(false);
                    lightCheckBox.setChecked(false);
                }
                closeCamera();
            }else {
                handler.removeMessages(MEG_INNER_TIMEOUT);
            }
            // Scanner type 4 waits 800 ms before the first decode message, and every other type
            // waits 100 ms. That message attaches the preview and starts scanning.
            handler.sendEmptyMessageDelayed(R.id.decode, scannerType == 4 ? 800L : BULK_MODE_SCAN_DELAY_MS);  // 通过消息去做解码
        }
    }

    /**
     * CaptureDialogHandler : 处理窗口的侦听事件
     */
    public final class CaptureDialogHandler extends Handler {

        @Override
        public void handleMessage(Message message) {


            // Only decoding is restarted here; the camera preview is not restarted.
            if (message.what == R.id.restart_preview) {
                viewfinderView.setVisibility(View.VISIBLE);
                if (mDecodeLibrary != null) {
                    mDecodeLibrary.startDecoding();
                }
            } else if (message.what == R.id.decode_succeeded) {
                // Scanning was already stopped in receivedDecodedData, so this branch only hides
                // the viewfinder and forwards the text.
                viewfinderView.setVisibility(View.INVISIBLE);
                if (mDecodeCallback != null) {
                    String data = message.getData().getString("data");
                    if (data != null) {
                        mDecodeCallback.onDecodeComplete(0, data);
                    } else {
                        mDecodeCallback.onDecodeComplete(-1, "");
                    }
                }
            } else if (message.what == DELAY_License) {
                // The copy is tried only while no license is held; a successful write sets
                // hasLicense, and later messages of this kind then skip it.
                if (!hasLicense && LicenseHelper.checkFileExists()) {
                    hasLicense = LicenseHelper.updateLicenseToCAStrore();
                }
            } else if (message.what == R.id.quit) {
                cancel();
            } else if (message.what == R.id.decode) {


                if (mDecodeLibrary != null) {
                    if(cameraId==1){
                        lightCheckBox.setVisibility(View.VISIBLE);
                    }else {
                        lightCheckBox.setVisibility(View.GONE);
                    }
                    // The decoder supplies the preview view, which is placed into the layout
                    // before startScanning opens the preview.
                    cameraPreview = mDecodeLibrary.getCameraPreview();
                    if (captureView != null && cameraPreview != null) {
                        captureView.addView(cameraPreview);

                    }
                    //扫码开关

                    switchScan.setEnabled(true);
                    //开启扫码
                    startScanning();
                }


            }
        }
    }

    /**
     * Synchronized on the dialog, like stopScanning and closeCamera, so start, stop and close
     * sequences do not interleave.
     */
    synchronized void startScanning() {
        if (mDecodeLibrary != null) {
            viewfinderView.setVisibility(View.VISIBLE);
            viewfinderView.setBackgroundResource(R.color.transparent);
            mDecodeLibrary.startCameraPreview();
            mDecodeLibrary.startDecoding();
        }
    }

    synchronized void stopScanning() {
        // Read once: dismiss clears the field without the lock.
        DecoderLibrary decodeLibrary = mDecodeLibrary;
        if (decodeLibrary != null) {
            decodeLibrary.stopDecoding();
            decodeLibrary.stopCameraPreview();
        }
    }

    /**
     * Stops decoding and the preview before closing the camera; dismiss calls this before clearing
     * mDecodeLibrary.
     */
    public synchronized void closeCamera() {
        if (mDecodeLibrary != null) {
            mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
            mDecodeLibrary.closeCamera();
        }
    }

    @Override
    public void receivedDecodedData(SymbologyData symbologyData) {
        logfile.printLog(TAG + "===receivedDecodedData");
        stopScanning();  // 扫完后即刻停止扫描
        // Read once: dismiss on the main thread may clear the field meanwhile.
        CaptureDialogHandler target = handler;
        if (target != null) {
            // A null byte array posts nothing, so the caller gets no callback for that result.
            byte[] byteBarcodeData = symbologyData.getBytes();
            if (byteBarcodeData != null) {
                int length = symbologyData.getByteCount();
                int[] unsignedBytes = new int[byteBarcodeData.length];
                for (int i = 0; i < byteBarcodeData.length; i++) {
                    // Masking gives values from 0 to 255: for example the byte -1 becomes 255, and
                    // 0x41 stays 65.
                    unsignedBytes[i] = byteBarcodeData[i] & 0xFF;
                }
                // ChineseHandle turns the unsigned bytes into the result text; if it returns null,
                // the handler reports code -1.
                String result = ChineseHandle.chineseBarcode(unsignedBytes);
                Message message = Message.obtain(target, R.id.decode_succeeded);
                Bundle bundle = new Bundle();
                bundle.putString("data", result);
                // length comes from getByteCount and can differ from the array size; the handler
                // reads only "data".
                bundle.putInt("length", length);
                message.setData(bundle);
                message.sendToTarget();
            }
        }
    }
    /**
     * 条码库码制参数设置
     */
    private void setSymbologySettings() {
        // A null list leaves the engine settings untouched. Otherwise every listed symbology is
        // switched on first and the bundle's names are switched off afterwards, so the disable
        // list overrides the defaults.
        SymbologySettingItem[] symItem = DecodeEngine.GetCodeTypeList();
        if (symItem == null) {
            return;
        }
        // 全部打开
        for (int i = 0; i < symItem.length; i++) {
            if (symItem[i] != null) {
                DecodeEngine.setCodeTypeOnAndOff(symItem[i].getName(), 1);
            }
        }
        // 再关闭指定码制
        logfile.printLog(TAG + "===codeTypeList_disable");
        if (codeTypeList_disable != null) {
            if (codeTypeList_disable.length >= 0) {
                for (int i = 0; i < codeTypeList_disable.length; i++) {
                    String symName = codeTypeList_disable[i];
                    logfile.printLog(TAG + "===codeTypeList_disable: " + symName);
                    // Each name from the bundle is sent as given, with 0 meaning off and 1 (above)
                    // meaning on.
                    DecodeEngine.setCodeTypeOnAndOff(symName, 0);
                }
            }
        }
    }
}
