/*
 * Feeds swipes to MagCardReaderImpl through magcard.in in a temporary device folder and checks
 * what its listener receives. A swipe line holds tracks 1, 2 and 3 separated by "|". The listener
 * flattens the resulting Bundle into one comma-joined string, so one assertion covers the tracks,
 * PAN, expiry and service code. The reader is a shared instance, so tearDown stops its search
 * after every test.
 */
package com.selderix.sdk.magcard;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.SystemClock;

import com.selderix.sdk.magcard.listener.MagCardListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagCardReaderImplTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Missing fields show as empty in the expected strings, not as "null", so the reader is
     * expected to put empty strings in the Bundle.
     */
    private final MagCardListener listener = new MagCardListener() {
        public void onSuccess(Bundle card) {
            events.add(card.getString("TRACK1") + "," + card.getString("TRACK2") + "," + card.getString("TRACK3") + ","
                    + card.getString("PAN") + "," + card.getString("EXPIRED_DATE") + "," + card.getString("SERVICE_CODE"));
        }

        public void onError(int error, String message) {
            events.add("error " + error);
        }

        public void onTimeout() {
            events.add("timeout");
        }
    };
    private final MagCardReaderImpl reader = MagCardReaderImpl.getInstance();

    @Before
    public void setUp() {
        System.setProperty("device.dir", dir.getRoot().getPath());
    }

    @After
    public void tearDown() throws Exception {
        reader.stopSearch();
    }

    private String swipe(String... lines) throws Exception {
        Files.write(new File(dir.getRoot(), "magcard.in").toPath(), Arrays.asList(lines));
        reader.searchCard(0, listener);
        // Returns null if no callback arrives within 5 seconds.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void aSwipedCardReachesTheListener() throws Exception {
        assertEquals("B4000123456789010^DOE/JOHN^2512101,4000123456789010=2512101123,0123456789,4000123456789010,2512,101",
                swipe("B4000123456789010^DOE/JOHN^2512101|4000123456789010=2512101123|0123456789"));
    }

    @Test
    public void nothingSwipedTimesOut() throws Exception {
        reader.searchCard(1, listener);
        // No magcard.in is written, so after 1.5 s the reader is expected to have reported a
        // timeout.
        SystemClock.sleep(1500);
        assertEquals("timeout", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void trackTwoGivesPanExpiryAndServiceCodeAsFarAsItGoes() throws Exception {
        // Track 2 is split at "=": the PAN comes before it, then four expiry digits, then three
        // service code digits. "=251" has only three digits, so the expiry stays empty.
        assertEquals(",4000123456789010=2512,,4000123456789010,2512,", swipe("|4000123456789010=2512|"));
        assertEquals(",4000123456789010=251,,4000123456789010,,", swipe("|4000123456789010=251|"));
        assertEquals(",4000123456789010=,,4000123456789010,,", swipe("|4000123456789010=|"));
        assertEquals(",4000123456789010,,,,", swipe("|4000123456789010|"));
        assertEquals(",,987654,,,", swipe("||987654"));
        // Track 3 alone still counts as a card, but three empty tracks make onError receive 90.
        assertEquals("error 90", swipe("||"));
    }
}
