/*
 * Checks that the native kernel wrappers pass their callbacks to the listener set on
 * EmvNfcKernelApi. The first test runs a contactless card through a PICC AID with KernelID 8. It
 * also checks that the wrappers' native methods throw UnsatisfiedLinkError when called directly
 * here. The second test calls the static callback methods with GBK bytes and result codes, then
 * reads what the listener noted.
 */
package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selderix.mirApi.MirApiJni;
import com.selderix.paypassApi.PayPassApiJni;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/** The native kernels' callbacks reach the listener EmvNfcKernelApi was given; their natives need the terminal. */
@RunWith(RobolectricTestRunner.class)
public class JniKernelsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    final EmvNfcKernelApi api = EmvNfcKernelApi.getInstance();

    @Test
    public void contactlessTransactionReportsThroughTheJniCallbacks() throws Exception {
        System.setProperty("device.dir", dir.getRoot().getPath());
        RecordingListener listener = new RecordingListener(event -> {
            if (event.equals("pin 0")) api.sendPinEntry();
            if (event.equals("online")) api.sendOnlineProcessResult(true, "8A023030");
        });
        api.setListener(listener);
        api.updateAID(ContantPara.Operation.CLEAR, null);
        // The amount of 1500 passed below is above this CvmLimit of 1000, and the expected events
        // begin with a PIN request in mode 0.
        api.updateAID(ContantPara.Operation.ADD, EmvNfcKernelApiTest.table("CardType", "PICC", "AID", "A0000006581010", "KernelID", "8", "CvmLimit", "1000"));
        EmvNfcKernelApiTest.start(api, "PICC A0000006581010 57122200000000000004D2707201000000000000", 1500);

        assertEquals(Arrays.asList("pin 0", "online", "result 1"), listener.untilResult());
        // getDeviceType gives 8, the KernelID of the AID used.
        assertEquals(8, api.getDeviceType());
        assertThrows(UnsatisfiedLinkError.class, PayPassApiJni::NativeInitialKernel);
        assertThrows(UnsatisfiedLinkError.class, () -> MirApiJni.NativeCheckCard(30));
    }

    @Test
    public void callbacksDecodeGbkAndPassTheResultsLowByte() {
        RecordingListener listener = new RecordingListener(event -> { });
        api.setListener(listener);
        Charset gbk = Charset.forName("GBK");
        // Messages cross as GBK bytes and reach the listener as decoded strings.
        PayPassApiJni.callBackOnErrorInfor(7, "读卡失败".getBytes(gbk));
        // Only the low byte of the code reaches onTransResult: 0x101 gives 1, and 0x1A3 gives
        // 0xA3, which is -93 as a signed byte.
        PayPassApiJni.callBackOnTransResult(0x101);
        MirApiJni.callBackRequestTipsConfirm(2, "确认".getBytes(gbk));
        MirApiJni.callBackOnTransResult(0x1A3);
        // Copying the queue gives its events in arrival order for the comparison.
        assertEquals(Arrays.asList("error 7 读卡失败", "result 1", "tips 2 确认", "result -93"), new ArrayList<>(listener.events));
    }
}
