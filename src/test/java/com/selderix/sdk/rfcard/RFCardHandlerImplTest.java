/*
 * Drives RFCardHandlerImpl against cards described in picc.in and queues each search result as
 * "type UID" or "error message". Tests cover MIFARE Classic authentication, block and value
 * operations that survive a new search, and APDUs to a processor card and a type B card. They also
 * cover the multi-card failure, stopping while a result is pending, and card type detection. The
 * handler is a shared instance, so tearDown stops its search after every test.
 */
package com.selderix.sdk.rfcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.CardInfo;
import com.selderix.sdk.rfcard.utils.RFCardType;
import com.selderix.sdk.utils.BytesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RFCardHandlerImplTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * When set, onFail blocks on this latch, keeping the callback thread busy so a found card
     * stays queued behind the failure.
     */
    private CountDownLatch holdOnFail;
    private final RFSearchListener listener = new RFSearchListener() {
        public void onCardPass(int type, byte[] uid, CardInfo info) {
            events.add(type + " " + BytesUtil.bytes2HexString(uid));
        }

        public void onFail(int error, String message) {
            events.add(error + " " + message);
            try {
                if (holdOnFail != null) holdOnFail.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };
    private final RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();

    @Before
    public void setUp() {
        System.setProperty("device.dir", dir.getRoot().getPath());
    }

    @After
    public void tearDown() throws Exception {
        rf.stopSearch();
    }

    /**
     * A card line starts with the UID that onCardPass reports back as hex.
     */
    private void field(String... lines) throws Exception {
        Files.write(new File(dir.getRoot(), "picc.in").toPath(), Arrays.asList(lines));
    }

    private String search() throws Exception {
        rf.searchCard(listener);
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static byte[] hex(String s) {
        return BytesUtil.hexString2Bytes(s);
    }

    @Test
    public void findsAnM1CardAndKeepsItsBlocksAndValues() throws Exception {
        // Block 11 is the sector trailer for blocks 8 to 11: key A A0A1A2A3A4A5, access bytes
        // FF078069, key B B0B1B2B3B4B5.
        field("card 11223344 0400 08 A", "block 11 A0A1A2A3A4A5FF078069B0B1B2B3B4B5");
        assertEquals(RFCardType.S50 + " 11223344", search());
        // Key type 1 with the trailer's key B opens block 8. After the new search, block 9 is
        // opened with key type 0 and key A.
        assertEquals(0, rf.authBlock(8, 1, hex("B0B1B2B3B4B5")));
        assertEquals(0, rf.writeBlock(8, hex("00112233445566778899AABBCCDDEEFF")));
        assertEquals(0, rf.m1_amount_init(9, 70));
        assertEquals(0, rf.decreaseValue(9, 25));
        // The decrement is not visible yet: the value reads 70 until m1_amount_transfer stores it.
        assertEquals(70, rf.m1_amount_read(9));
        assertEquals(0, rf.m1_amount_transfer(9));
        rf.halt();
        rf.stopSearch();

        assertEquals(RFCardType.S50 + " 11223344", search());
        byte[] block = new byte[16];
        assertEquals(0, rf.authBlock(9, 0, hex("A0A1A2A3A4A5")));
        assertEquals(16, rf.readBlock(8, block));
        assertEquals("00112233445566778899AABBCCDDEEFF", BytesUtil.bytes2HexString(block));
        // After halt and a new search, block 8 keeps its data and block 9 holds 70 - 25 = 45.
        assertEquals(45, rf.m1_amount_read(9));
        // Key B must never appear in any log message.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("B0B1B2B3B4B5")));
    }

    @Test
    public void aProcessorCardAnswersApdusFromItsFiles() throws Exception {
        // The card line's extra field is the 5-byte answer activate returns. The file and record
        // lines give what the APDUs can select and read.
        field("card 0A0B0C0D 0400 20 A 0578807002", "file A0000000031010", "file 01", "record 700A5A084000123456789010");
        assertEquals(RFCardType.PRO + " 0A0B0C0D", search());
        byte[] ats = new byte[16];
        assertEquals(5, rf.activate("PRO", ats));
        // Reading before any select gives 6986. The select then gives 9000, and the record read
        // gives the record followed by 9000.
        assertEquals("6986", BytesUtil.bytes2HexString(rf.exchangeApdu(hex("00B0000000"))));
        assertEquals("9000", BytesUtil.bytes2HexString(rf.exchangeApdu(hex("00A4040007A0000000031010"))));
        assertEquals("700A5A0840001234567890109000", BytesUtil.bytes2HexString(rf.exchangeApdu(hex("00B2010C00"), 64)));
        rf.stopSearch();
        // After stopSearch, activate returns -1 and cardReset returns an empty array.
        assertEquals(-1, rf.activate("PRO", ats));
        assertEquals(0, rf.cardReset().length);

        field("card 00000009 5000 00 B", "file 0001 CAFE");
        // idcard_init needs no search. Selecting file 0001 and reading it gives CAFE followed by
        // 9000.
        assertEquals(0, rf.idcard_init());
        assertEquals("9000", BytesUtil.bytes2HexString(rf.exchangeApdu_idcard(hex("00A40000020001"))));
        assertEquals("CAFE9000", BytesUtil.bytes2HexString(rf.exchangeApdu_idcard(hex("00B0000000"))));
    }

    @Test
    public void severalCardsInTheFieldFailUntilOneIsLeft() throws Exception {
        field("card 01010101 0400 08 A", "card 02020202 4403 20 A");
        assertEquals("-10499 Multi card", search());
        field("card 02020202 4403 20 A");
        String found;
        do {
            found = events.poll(5, TimeUnit.SECONDS);
        } while ("-10499 Multi card".equals(found));
        assertEquals(RFCardType.PRO + " 02020202", found);
    }

    @Test
    public void stopWhileAFoundCardIsQueuedEndsTheSearchWithoutACrash() throws Exception {
        BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from threads that have no handler of their own, so a crash on a
        // background thread shows up in crashes. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            holdOnFail = new CountDownLatch(1);
            field("card 01010101 0400 08 A", "card 02020202 4403 20 A");
            assertEquals("-10499 Multi card", search()); // the handler thread now waits in onFail
            field("card 02020202 4403 20 A");
            // activate succeeds only after the poller has selected the card, and the 100 ms sleep
            // then lets the result be queued.
            while (rf.activate("PRO", new byte[16]) < 0) {
                Thread.sleep(10); // until the poller has selected the card and queued it
            }
            Thread.sleep(100);
            rf.stopSearch();
            // Releasing the latch after stopSearch makes the callback thread meet the queued
            // result of a stopped search, which must not throw.
            holdOnFail.countDown();
            assertNull(crashes.poll(1, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void cardTypeComesFromSakAtqaAndMode() {
        // SAK 0x08 with ATQA 0x04 gives S50, and SAK 0x18, or 0x08 with ATQA 0x02, gives S70. SAK
        // 0x28 gives PRO and type B gives CPU. SAK 0x00 with ATQA 0x44 on type A gives UNKNOWN.
        assertEquals(RFCardType.S50, RFCardType.getCardType((byte) 0x08, (byte) 0x04, (byte) 0, (byte) 'A'));
        assertEquals(RFCardType.S70, RFCardType.getCardType((byte) 0x18, (byte) 0x02, (byte) 0, (byte) 'A'));
        assertEquals(RFCardType.S70, RFCardType.getCardType((byte) 0x08, (byte) 0x02, (byte) 0, (byte) 'A'));
        assertEquals(RFCardType.PRO, RFCardType.getCardType((byte) 0x28, (byte) 0x04, (byte) 0, (byte) 'A'));
        assertEquals(RFCardType.CPU, RFCardType.getCardType((byte) 0x00, (byte) 0x50, (byte) 0, (byte) 'B'));
        assertEquals(RFCardType.UNKNOWN, RFCardType.getCardType((byte) 0x00, (byte) 0x44, (byte) 0, (byte) 'A'));
    }
}
