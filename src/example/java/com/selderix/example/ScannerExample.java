/*
 * Drives the barcode decode engine, the licence helper, and the SDK's dialog and in-view scanners
 * against one Robolectric activity, printing what each one returns. When the device folder has no
 * frame file, a zeroed 64 by 48 one is created; it is decoded directly and also listed in
 * camera.in as the camera's frame. Scans move forward by idling the main looper for set amounts of
 * virtual time, so time-outs fire without real waiting. Each scan reports through a listener that
 * prints its run label. The licence steps copy the licence onto external storage, then check,
 * sync, delete and read it back.
 */
package com.selderix.example;

import android.app.Activity;
import android.app.Dialog;
import android.device.DeviceFiles;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.dallafen.client.LicenseHelper;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.SymbologySettingItem;
import com.selderix.sdk.scanner.InnerScannerCustomImpl;
import com.selderix.sdk.scanner.InnerScannerImpl;
import com.selderix.sdk.scanner.listener.ScannerListener;
import com.selderix.urovosdklibs.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * SdkExample.scanner(): decode engine, licence helper, scan dialog and scanner
 * in a view. The camera's frames come from camera.in; the engine is unlicensed, so the scans
 * end in their time-out or cancel.
 */
class ScannerExample {

    static void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File frame = DeviceFiles.file("frame.raw");
        // 64 * 48 = 3072 zero bytes, one for each pixel of the 64x48 size given to startDecode. An
        // existing frame.raw is kept as it is.
        if (!frame.exists()) {
            Files.write(frame.toPath(), new byte[64 * 48]);
        }

        // decode engine
        DecodeEngine.setPath(DeviceFiles.file("decodeEngine").getPath());
        DecodeEngine.init(activity, "ACTIVATION-CODE");
        StringBuilder types = new StringBuilder();
        for (SymbologySettingItem item : DecodeEngine.GetCodeTypeList()) {
            types.append(item.getName()).append("; ");
        }
        System.out.println("code types: " + types);
        // Arguments run left to right, so QR CODE is switched off before it is switched on again;
        // NO SUCH tries a name the list does not contain.
        System.out.println("QR CODE off / on, NO SUCH on: " + DecodeEngine.setCodeTypeOff("QR CODE") + " / "
                + DecodeEngine.setCodeTypeOn("QR CODE") + ", " + DecodeEngine.setCodeTypeOn("NO SUCH"));
        System.out.println("startDecode(frame.raw 64x48): " + DecodeEngine.startDecode(Files.readAllBytes(frame.toPath()), 64, 48)
                + ", engine " + DecodeEngine.getDecodeLibVersion());
        DecodeEngine.kill();

        // licence helper: the licence file is lic.data of the device folder, put on the terminal's storage
        File given = DeviceFiles.file("lic.data");
        if (!given.exists()) {
            Files.write(given.toPath(), "any licence bytes".getBytes());
        }
        // mkdirs creates the decodeEngine folder first, because Files.copy does not create parent
        // folders. REPLACE_EXISTING lets a rerun overwrite the copy left by the previous run.
        File lic = new File(Environment.getExternalStorageDirectory(), "decodeEngine/lic.data");
        lic.getParentFile().mkdirs();
        Files.copy(given.toPath(), lic.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("licence file there: " + LicenseHelper.checkFileExists());
        LicenseHelper.syncLicenseStrore();
        System.out.println("synced to the key store; to the store again: " + LicenseHelper.updateLicenseToCAStrore());
        // After the delete, the next call's effect shows up in the read below. If nothing writes
        // the file back, readAllBytes throws NoSuchFileException.
        lic.delete();
        System.out.println("file deleted; back from the store: " + LicenseHelper.updateLicensFromCAStrore()
                + " -> \"" + new String(Files.readAllBytes(lic.toPath())) + "\"");

        // scan dialog: one time-out, one exit button, one stopScan
        DeviceFiles.append("camera.in", "64 48 " + frame.getPath());
        Bundle data = new Bundle();
        data.putString("title", "Escanee el código");
        data.putString("upPromptString", "Ponga el código dentro del marco");
        data.putString("downPromptString", "Se cierra solo a los 3 s");
        InnerScannerImpl dialogScanner = new InnerScannerImpl(activity);
        // The steps idle(0) and then idle(200) run the posted work and then 200 ms of virtual
        // time, so the dialog is showing before it is read. idle(3000) then moves past the 3 s
        // time-out named in the prompt.
        dialogScanner.startScan(activity, data, 1, 3, listener("time-out run"));
        idle(0);
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog showing: " + dialog.isShowing() + ", picture " + png(dialog));
        idle(3000);
        // This run has a 30 s time-out, far more than the 200 ms idled before the click, so the
        // exit button is what ends it.
        dialogScanner.startScan(activity, data, 1, 30, listener("exit-button run"));
        idle(0);
        idle(200);
        // The exit button is found in the most recently created dialog, which is the one this run
        // shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.scan_exit).performClick();
        idle(0);
        // The first mode argument is 0 here instead of 1; this run is ended by stopScan and not by
        // a button or a time-out.
        dialogScanner.startScan(activity, data, 0, 30, listener("stopScan run"));
        idle(0);
        idle(200);
        dialogScanner.stopScan();
        idle(0);

        // scanner in the caller's view
        FrameLayout view = new FrameLayout(activity);
        activity.setContentView(view);
        Bundle viewData = new Bundle();
        // This time-out of 3 pairs with idle(3000) below, so the first in-view run ends by its
        // time-out.
        viewData.putInt("timeOut", 3);
        InnerScannerCustomImpl viewScanner = new InnerScannerCustomImpl(activity);
        viewScanner.startScan(activity, view, viewData, listener("time-out run"));
        idle(0);
        // The child count is printed before and after the time-out, which shows the views the
        // scanner added to the caller's layout and whether they were removed.
        System.out.println("views in the caller's view: " + view.getChildCount());
        viewScanner.switchFlash(true);
        idle(3000);
        System.out.println("views after: " + view.getChildCount());
        viewScanner.startScan(activity, view, viewData, listener("stopScan run"));
        idle(0);
        // The flash is switched on and the scan is stopped at once, before any looper time passes.
        viewScanner.switchFlash(true);
        viewScanner.stopScan();
        idle(0);
        // The camera is closed after both in-view runs, and then camera.out is read.
        viewScanner.closeCamera();
        System.out.println("camera.out: " + DeviceFiles.lines("camera.out"));
    }

    private static ScannerListener listener(String run) {
        return new ScannerListener() {
            public void onSuccess(String data) { System.out.println(run + ": onSuccess " + data); }
            // onError prints only the code; the message is dropped.
            public void onError(int code, String message) { System.out.println(run + ": onError " + code); }
            public void onTimeout() { System.out.println(run + ": onTimeout"); }
            public void onCancel() { System.out.println(run + ": onCancel"); }
        };
    }

    /**
     * Runs the main looper's tasks that fall due within ms of virtual time; with 0 it runs only
     * what is already due.
     */
    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws the dialog's window into scan-dialog.png of the device folder. */
    private static String png(Dialog dialog) throws Exception {
        // measure and layout at exactly 480x800 give the decor view the same size as the bitmap;
        // without them it would draw with no size.
        View decor = dialog.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file name is fixed, so each run overwrites the picture from the previous one.
        File file = DeviceFiles.file("scan-dialog.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
