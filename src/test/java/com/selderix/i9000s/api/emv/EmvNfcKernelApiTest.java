/*
 * Drives the EMV kernel singleton through a whole contact transaction, then checks how AID and
 * CAPK parameters are split by card slot. setUp points the device files at a temp folder and
 * clears AIDs and CAPKs, so each test starts without entries left on the shared instance. start
 * appends a card line to emv.in and starts the kernel with an Amount. A RecordingListener answers
 * each callback as it arrives, and untilResult collects the events up to the result. table builds
 * the string maps the update calls take.
 */
package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.device.DeviceFiles;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

/** Parameters, queries and a transaction through EmvNfcKernelApi, then its parameter routing. */
@RunWith(RobolectricTestRunner.class)
public class EmvNfcKernelApiTest {
    /**
     * Starts with the slot name and the two AIDs the test adds; the transaction below expects card
     * number 4761739001010119 from it.
     */
    static final String CARD = "ICC A0000000031010,A0000000041010 5A08476173900101011957134761739001010119D25122011143804400000F9F170103";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    final EmvNfcKernelApi api = EmvNfcKernelApi.getInstance();

    @Before
    public void setUp() {
        System.setProperty("device.dir", dir.getRoot().getPath());
        api.updateAID(ContantPara.Operation.CLEAR, null);
        api.updateCAPK(ContantPara.Operation.CLEAR, null);
    }

    /**
     * Takes the arguments in pairs, key then value; an odd count reads past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    static Hashtable<String, String> table(String... keysAndValues) {
        Hashtable<String, String> t = new Hashtable<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            t.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return t;
    }

    static void start(EmvNfcKernelApi api, String card, long amount) {
        // The card line is appended before startKernel is called.
        DeviceFiles.append("emv.in", card);
        Hashtable<String, Object> params = new Hashtable<>();
        // Amount goes in as a long; with 12345, tag 9F02 later reads 000000012345.
        params.put("Amount", amount);
        api.startKernel(params);
    }

    @Test
    public void contactTransactionAsksSelectionCardNumberPinAndOnline() throws Exception {
        // Each answer is sent from inside its callback. Index 1 chooses the second AID; the card
        // number is confirmed, PIN result 0 is given, and online success is reported with
        // 8A023030.
        RecordingListener listener = new RecordingListener(event -> {
            if (event.startsWith("select")) api.selectApplication(1);
            if (event.startsWith("confirm")) api.sendConfirmCardnoResult(true);
            if (event.equals("pin 1")) api.sendOfflinePINVerifyResult(0);
            if (event.equals("online")) api.sendOnlineProcessResult(true, "8A023030");
        });
        api.setListener(listener);
        assertTrue(api.updateAID(ContantPara.Operation.ADD, table("CardType", "IcCard", "AID", "A0000000031010")));
        assertTrue(api.updateAID(ContantPara.Operation.ADD, table("CardType", "IcCard", "AID", "A0000000041010")));
        assertTrue(api.updateTerminalParamters(ContantPara.CardSlot.ICC, "9F1A0204845F2A020484"));
        // AIDs come back in the order they were added.
        assertEquals(Arrays.asList("A0000000031010", "A0000000041010"), api.getAIDList(ContantPara.CardSlot.ICC));

        start(api, CARD, 12345);

        // untilResult waits at most 10 seconds for each event, so a missing answer ends the list
        // with null rather than hanging the test.
        assertEquals(Arrays.asList("select [A0000000031010, A0000000041010]", "confirm 4761739001010119", "pin 1", "online", "result 1"),
                listener.untilResult());
        // Tag 0x84 holds the AID picked by index 1, the second one added.
        assertEquals("A0000000041010", api.getValByTag(0x84));
        // Tags come back as tag, length and value runs in the order asked: 9F02 with six bytes for
        // 12345, then 9F1A with the two bytes given to updateTerminalParamters.
        assertEquals("9F02060000000123459F1A020484", api.getTlvByTagLists(Arrays.asList("9F02", "9F1A")));
        assertTrue(api.GetField55ForSAMA().contains("5F2A020484"));
        assertEquals(0, api.getDeviceType());

        api.startKernel(new Hashtable<>()); // emv.in holds no card now: none of the last card's data is left
        assertEquals(Arrays.asList("error 3 No card", "result 3"), listener.untilResult());
        assertEquals("", api.getValByTag(0x5A));
        assertEquals("", api.getValByTag(0x9F02));
    }

    @Test
    public void parametersGoToTheKernelsTheirTypeNames() {
        // A null map and a map without CardType are both refused; CardType decides which slot's
        // list the AID joins.
        assertFalse(api.updateAID(ContantPara.Operation.ADD, null));
        assertFalse(api.updateAID(ContantPara.Operation.ADD, table("AID", "A0000000031010")));
        assertTrue(api.updateAID(ContantPara.Operation.ADD, table("CardType", "PICC", "AID", "A0000000041010")));
        // The PICC AID is missing from the ICC list, so each slot keeps its own list.
        assertEquals(Collections.emptyList(), api.getAIDList(ContantPara.CardSlot.ICC));
        assertEquals(Collections.singletonList("A0000000041010"), api.getAIDList(ContantPara.CardSlot.PICC));

        // Index alone is refused; the accepted entries below all carry Rid, Index and Modulus.
        assertFalse(api.updateCAPK(ContantPara.Operation.ADD, table("Index", "01")));
        assertTrue(api.updateCAPK(ContantPara.Operation.ADD, table("Rid", "A000000333", "Index", "01", "ArithInd", "04", "Modulus", "AB")));
        assertTrue(api.updateCAPK(ContantPara.Operation.ADD, table("Rid", "A000000333", "Index", "02", "Exponent", "03", "Modulus", "AB")));
        assertTrue(api.updateCAPK(ContantPara.Operation.ADD, table("Rid", "A000000004", "Index", "05", "Exponent", "03", "Modulus", "AB")));
        // All three CAPKs are listed under ICC, but the two A000000333 entries are not listed
        // under PICC.
        assertEquals(3, api.getCAPKDetail(ContantPara.CardSlot.ICC).size());
        assertEquals("A000000004", api.getCAPKDetail(ContantPara.CardSlot.PICC).get(0).rid);
        assertEquals(1, api.getCAPKList(ContantPara.CardSlot.PICC).size());

        // CLEAR takes a null map and empties both slots.
        assertTrue(api.updateCAPK(ContantPara.Operation.CLEAR, null));
        assertTrue(api.getCAPKList(ContantPara.CardSlot.ICC).isEmpty());
        assertTrue(api.getCAPKList(ContantPara.CardSlot.PICC).isEmpty());
    }
}
