/*
 * Checks the barcode engine's list of code types and switching them by display name. The test
 * expects ImageScanner.a() to hold 0 or 1 for each name after the off and on calls. An unknown
 * name makes setCodeTypeOnAndOff return false. After init with an arbitrary code, decoding a blank
 * frame is expected to return null.
 */
package com.quatevia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecodeEngineTest {

    @Test
    public void listsItsCodeTypes() {
        List<String> names = new ArrayList<>();
        for (SymbologySettingItem item : DecodeEngine.GetCodeTypeList()) {
            names.add(item.getName());
        }
        // The list's text is the failure message, so a missing name shows what was listed;
        // containsAll lets other types appear too.
        assertTrue(names.toString(), names.containsAll(List.of("QR CODE", "CODE 128", "EAN-13")));
    }

    @Test
    public void switchesCodeTypesOffAndOnByName() {
        DecodeEngine.kill();
        // setCodeTypeOff takes any number of names in one call.
        DecodeEngine.setCodeTypeOff("QR CODE", "EAN-13");
        assertEquals(Integer.valueOf(0), ImageScanner.a().get("QR CODE"));
        assertEquals(Integer.valueOf(0), ImageScanner.a().get("EAN-13"));
        assertTrue(DecodeEngine.setCodeTypeOn("QR CODE"));
        assertEquals(Integer.valueOf(1), ImageScanner.a().get("QR CODE"));
        assertFalse(DecodeEngine.setCodeTypeOnAndOff("NO SUCH CODE", 1));
    }

    @Test
    public void decodesNothingWithoutALicence() {
        DecodeEngine.init(RuntimeEnvironment.getApplication(), "ANY-CODE");
        // The buffer is width times height bytes, 64 by 48, all zero.
        assertNull(DecodeEngine.startDecode(new byte[64 * 48], 64, 48));
        assertFalse(DecodeEngine.b(RuntimeEnvironment.getApplication(), true));
    }
}
