/*
 * Runs LicenseHelper under Robolectric with a temporary device folder. A licence file is copied
 * into the KeyMaster store at BLOCK_OFFSET as a framed record and written back to the file from
 * it. syncLicenseStrore writes the record only when it is missing or differs from the file. The
 * helpers write the licence file and read the stored bytes back, and setUp gives each test an
 * empty start.
 */
package com.dallafen.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.device.DeviceFiles;
import android.device.KeyMaster;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LicenseHelperTest {
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    private final File file = new File(LicenseHelper.filePath);

    @Before
    public void setUp() {
        // Points device.dir at this test's fresh folder and removes any licence, so
        // checkFileExists starts out false.
        System.setProperty("device.dir", device.getRoot().getPath());
        file.delete();
    }

    private void writeLicence(String text) throws Exception {
        // Files.write does not create missing directories, so the parent directories are made
        // first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    private byte[] storedRecord(int length) {
        // Reads a whole 4096-byte block at the licence offset between init and release, then keeps
        // only the first length bytes that the test compares.
        byte[] block = new byte[4096];
        KeyMaster.init();
        KeyMaster.readKey(LicenseHelper.BLOCK_OFFSET, block);
        KeyMaster.release();
        return Arrays.copyOf(block, length);
    }

    @Test
    public void writesTheFramedRecordAndReadsItBack() throws Exception {
        assertFalse(LicenseHelper.checkFileExists());
        writeLicence("LIC-1234");
        assertTrue(LicenseHelper.checkFileExists());

        assertTrue(LicenseHelper.updateLicenseToCAStrore());
        // The stored frame for "LIC-1234" is a 2, then 0 and 8 before the 8 ASCII characters, then
        // a closing 3.
        assertArrayEquals(new byte[]{2, 0, 8, 'L', 'I', 'C', '-', '1', '2', '3', '4', 3}, storedRecord(12));

        file.delete();
        assertTrue(LicenseHelper.updateLicensFromCAStrore());
        assertEquals("LIC-1234", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void syncWritesOnlyAMissingOrDifferentRecord() throws Exception {
        assertFalse(LicenseHelper.updateLicensFromCAStrore()); // empty store: no record, no file
        assertFalse(file.exists());

        writeLicence("AB");
        LicenseHelper.syncLicenseStrore();
        assertArrayEquals(new byte[]{2, 0, 2, 'A', 'B', 3}, storedRecord(6));
        // The line count of keymaster.keys is taken here and must be unchanged after a sync of the
        // same licence.
        int writes = DeviceFiles.lines("keymaster.keys").size();

        LicenseHelper.syncLicenseStrore(); // same licence: left as it is
        assertEquals(writes, DeviceFiles.lines("keymaster.keys").size());

        // A different text replaces the record: "XYZ" is framed as 2, 0, 3, its three bytes and 3.
        writeLicence("XYZ");
        LicenseHelper.syncLicenseStrore();
        assertArrayEquals(new byte[]{2, 0, 3, 'X', 'Y', 'Z', 3}, storedRecord(7));
    }
}
