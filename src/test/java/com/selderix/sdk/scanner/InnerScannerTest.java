/*
 * Checks InnerScannerImpl's scanning dialog and InnerScannerCustomImpl's in-view preview on
 * Robolectric's paused main looper. idle advances the looper's clock to run queued UI work and
 * reach timeouts. Listener callbacks are recorded in order as strings, and the torch state is read
 * back from camera.out.
 */
package com.selderix.sdk.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.device.DeviceFiles;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selderix.sdk.scanner.listener.ScannerListener;
import com.selderix.urovosdklibs.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InnerScannerTest {
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    private final List<String> heard = new ArrayList<>();
    private final ScannerListener listener = new ScannerListener() {
        public void onSuccess(String data) { heard.add("success " + data); }
        public void onError(int code, String message) { heard.add("error " + code); }
        public void onTimeout() { heard.add("timeout"); }
        public void onCancel() { heard.add("cancel"); }
    };
    private Activity activity;

    @Before
    public void setUp() {
        System.setProperty("device.dir", device.getRoot().getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due while the clock moves forward by ms, so
        // timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Bundle titled() {
        Bundle data = new Bundle();
        data.putString("title", "Escanee el código");
        return data;
    }

    @Test
    public void dialogShowsAndItsExitButtonCancels() throws Exception {
        new InnerScannerImpl(activity).startScan(activity, titled(), 1, 30, listener);
        idle(0);
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Escanee el código", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());

        // The exit button gives onCancel, then onError with -2001, and closes the dialog.
        dialog.findViewById(R.id.scan_exit).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("cancel", "error -2001"), heard);
    }

    @Test
    public void timeOutReportsOnTimeout() throws Exception {
        new InnerScannerImpl(activity).startScan(activity, titled(), 1, 5, listener);
        idle(0);
        // With a timeout argument of 5, nothing fires by 4900 ms and the timeout comes at 5000 ms.
        idle(4900);
        assertTrue(heard.isEmpty());
        idle(100);
        assertEquals(List.of("timeout"), heard);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSecondStartWhileScanningLeavesTheFirstScan() throws Exception {
        InnerScannerImpl scanner = new InnerScannerImpl(activity);
        scanner.startScan(activity, titled(), 1, 5, listener);
        // The second start is ignored while the first runs, so only the first scan's 5-second
        // timeout is heard.
        scanner.startScan(activity, titled(), 1, 30, listener);
        idle(0);
        idle(5000);
        assertEquals(List.of("timeout"), heard);
    }

    @Test
    public void aScanStartedRightAfterAStopKeepsItsListener() throws Exception {
        InnerScannerImpl scanner = new InnerScannerImpl(activity);
        scanner.startScan(activity, titled(), 1, 30, listener);
        scanner.stopScan();
        // Starting again right after stopScan gives the first scan's cancel and still times out
        // the second through the same listener.
        scanner.startScan(activity, titled(), 1, 5, listener);
        idle(0);
        idle(5000);
        assertEquals(List.of("cancel", "timeout"), heard);
    }

    @Test
    public void scannerInAViewShowsThePreviewAndTimesOut() {
        FrameLayout view = new FrameLayout(activity);
        Bundle data = new Bundle();
        data.putInt("timeOut", 5);
        InnerScannerCustomImpl scanner = new InnerScannerCustomImpl(activity);
        scanner.startScan(activity, view, data, listener);
        idle(0);
        // The preview is one child of the given view, and it is removed when the 5-second timeOut
        // from the Bundle runs out.
        assertEquals(1, view.getChildCount());
        scanner.switchFlash(true);

        idle(5000);
        assertEquals(0, view.getChildCount());
        assertEquals(List.of("timeout"), heard);
        List<String> camera = DeviceFiles.lines("camera.out");
        // "torch on" must be written before the "torch off" that ends the scan.
        assertTrue(camera.toString(), camera.indexOf("torch on") < camera.indexOf("torch off"));
    }

    @Test
    public void sharedScannerStartedTwiceShowsOnePreviewAndLetsGoOfTheActivity() {
        FrameLayout view = new FrameLayout(activity);
        InnerScannerCustomImpl scanner = InnerScannerCustomImpl.getInstance(activity);
        scanner.startScan(activity, view, new Bundle(), listener);
        scanner.startScan(activity, view, new Bundle(), listener);
        idle(0);
        // A second start on the shared instance adds no second preview.
        assertEquals(1, view.getChildCount());
        scanner.stopScan();
        idle(0);
        assertEquals(List.of("cancel"), heard);
        // After stopScan the shared instance keeps neither the activity nor the view.
        assertNotSame(activity, scanner.mContext);
        assertNull(scanner.mView);
    }
}
