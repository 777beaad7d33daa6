package com.selderix.sdk.print;

import android.content.Context;
import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.selderix.file.logfile;

/**
 * The built-in printer: a ticket is built with the add* calls between initPrint and startPrint,
 * then sent to the printer as one page.
 */
public class PrinterProviderImpl {
    private static final String TAG = "UROVO_printLog===>" + PrinterProviderImpl.class.getSimpleName();
    public static PrinterProviderImpl mPrinterProvider;
    private static PrinterManager mPrinterManager;

    public static PrinterProviderImpl getInstance(Context context) {
        if (mPrinterProvider == null) {
            mPrinterProvider = new PrinterProviderImpl();
        }
        if (mPrinterManager == null) {
            mPrinterManager = new PrinterManager();
        }
        return mPrinterProvider;
    }

    public void initPrint() {
        logfile.printLog(TAG + "===initPrint");
        mPrinterManager.open();
    }

    public int getStatus() {
        int status = mPrinterManager.getStatus();
        logfile.printLog(TAG + "===getStatus:" + status);
        return status;
    }

    public void setGray(int level) {
        mPrinterManager.setGrayLevel(level);
    }

    public void addText(Bundle format, String text) {
        mPrinterManager.drawText(text, format.getBoolean("fontBold", false));
    }

    /** An empty or undecodable image adds nothing. */
    public void addImage(Bundle format, byte[] image) {
        Bitmap bitmap = image == null || image.length == 0 ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap != null) {
            mPrinterManager.drawBitmap(bitmap);
        }
    }

    public void addBarCode(Bundle format, String code) {
        BarcodeFormat type = (BarcodeFormat) format.getSerializable("barcode_type");
        addCode(code, type == null ? BarcodeFormat.CODE_128 : type, format.getInt("width", 300), format.getInt("height", 100));
    }

    public void addQrCode(Bundle format, String code) {
        int size = format.getInt("expectedHeight", 200);
        addCode(code, BarcodeFormat.QR_CODE, size, size);
    }

    public void addBlackLine() {
        mPrinterManager.drawText("--------------------------------", false);
    }

    public void feedLine(int lines) {
        mPrinterManager.feed(lines);
    }

    public int startPrint() {
        int ret = mPrinterManager.printPage();
        logfile.printLog(TAG + "===startPrint:" + ret);
        return ret;
    }

    public void close() {
        mPrinterManager.close();
    }

    /** A code the symbology cannot hold is logged and left out of the page. */
    private void addCode(String code, BarcodeFormat type, int width, int height) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(code, type, width, height);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            mPrinterManager.drawBitmap(bitmap);
        } catch (Exception e) {
            logfile.printLog(TAG + "===addCode " + type + ":" + e.getMessage());
        }
    }
}
