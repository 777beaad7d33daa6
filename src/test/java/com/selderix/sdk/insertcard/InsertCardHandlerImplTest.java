/*
 * Exercises the contact card handler against a card described in icc.in under device.dir. slots
 * writes lines naming cards per slot and the files and records on the slot 0 card. exchange sends
 * a hex APDU through slot 0 and returns the response as hex. The tests cover power up and down,
 * PSAM slot checks, and the status words for select, read binary and read record.
 */
package com.selderix.sdk.insertcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selderix.sdk.utils.BytesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InsertCardHandlerImplTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final InsertCardHandlerImpl icc = InsertCardHandlerImpl.getInstance();

    @Before
    public void setUp() {
        System.setProperty("device.dir", dir.getRoot().getPath());
    }

    private void slots(String... lines) throws Exception {
        // Overwrites icc.in on every call, so the second write in a test removes the slot 0 card.
        Files.write(new File(dir.getRoot(), "icc.in").toPath(), Arrays.asList(lines));
    }

    private String exchange(String apdu) throws Exception {
        return BytesUtil.bytes2HexString(icc.exchangeApdu((byte) 0, BytesUtil.hexString2Bytes(apdu)));
    }

    @Test
    public void powersUpExchangesAndPowersDown() throws Exception {
        slots("card 0 3B02AABB", "file 0010 CAFE", "card 3 3B02CCDD");
        byte[] atr = new byte[32];
        // powerUp returns the ATR length, 4 here, and fills the start of the buffer.
        assertEquals(4, icc.powerUp((byte) 0, atr));
        assertEquals("3B02AABB", BytesUtil.bytes2HexString(Arrays.copyOf(atr, 4)));
        assertEquals("9000", exchange("00A40000020010"));
        // This overload takes 64 as a response bound; the file's two bytes come back followed by
        // 9000.
        assertEquals("CAFE9000", BytesUtil.bytes2HexString(icc.exchangeApdu((byte) 0, BytesUtil.hexString2Bytes("00B0000000"), 64)));
        assertTrue(icc.isCardIn());
        assertTrue(icc.isPSAMCardExists((byte) 3));
        assertFalse(icc.isPSAMCardExists((byte) 4));
        assertTrue(icc.powerDown((byte) 0));
        // After powerDown, exchanges return null.
        assertNull(icc.exchangeApdu((byte) 0, BytesUtil.hexString2Bytes("00B0000000")));
        slots("card 3 3B02CCDD");
        assertFalse(icc.isCardIn());
        // powerUp returns -1 when the slot has no card.
        assertEquals(-1, icc.powerUp((byte) 0, atr));
    }

    @Test
    public void apduStatusWords() throws Exception {
        slots("card 0 3B00", "file 0010 0102030405", "record 0A0B", "file 02", "record 0C");
        icc.powerUp((byte) 0, new byte[32]);
        // Reading before any file is selected gives 6986.
        assertEquals("6986", exchange("00B0000000"));
        assertEquals("6A82", exchange("00A40000020099"));
        assertEquals("9000", exchange("00A40000020010"));
        // Offset 2, length 2 of 0102030405 gives 0304.
        assertEquals("03049000", exchange("00B0000202"));
        // Offset 6 lies past the 5-byte file, giving 6B00.
        assertEquals("6B00", exchange("00B0000600"));
        assertEquals("0A0B9000", exchange("00B2010400"));
        // Record 2 of the selected file does not exist, giving 6A83.
        assertEquals("6A83", exchange("00B2020400"));
        // P2 of 14 is short file 2 shifted left by 3, plus 4, which names the "file 02" lines; 1C
        // names file 3, which icc.in lacks.
        assertEquals("0C9000", exchange("00B2011400"));
        assertEquals("6A82", exchange("00B2011C00"));
        // An instruction it does not handle gives 6D00, and a two-byte command gives 6700.
        assertEquals("6D00", exchange("0084000008"));
        assertEquals("6700", exchange("00A4"));
        // Powering up again clears the selection, so reading gives 6986 once more.
        icc.powerUp((byte) 0, new byte[32]);
        assertEquals("6986", exchange("00B0000000"));
        icc.powerDown((byte) 0);
    }
}
