/*
 * Writes a results zip holding one measurement file and checks the serving cell that
 * app.getNemoStats picks from WCDMA and LTE lines. Each write replaces the archive. removeResults
 * deletes the archive and only those directories that writeResults had to create.
 */
package com.rentano.ixchariot;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NemoStatsTest extends AppTest {
    // The path is fixed in EndpointApplication.
    private static final File RESULTS = new File("/sdcard/Nemo/Handy/Results/hawkeye.results.zip");
    /**
     * The topmost directory this test created, or null when the whole path already existed;
     * cleanup stops there.
     */
    private File createdRoot;

    private void writeResults(String... lines) throws Exception {
        File dir = RESULTS.getParentFile();
        // Walks up from the results folder while directories are missing; the highest missing one
        // is left in createdRoot, and a later write with the path in place keeps it.
        for (File f = dir; !f.exists(); f = f.getParentFile())
            createdRoot = f;
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(RESULTS))) {
            zip.putNextEntry(new ZipEntry("hawkeye.nmf"));
            // The file starts with a #START line, followed by the given lines, each ending in a
            // newline.
            zip.write(("#START,12:00:00.000,,\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void removeResults() {
        RESULTS.delete();
        // Deletes upward from the results folder, up to and including createdRoot; delete does
        // nothing to a folder that still holds files.
        for (File f = RESULTS.getParentFile(); createdRoot != null && f != null; f = f.getParentFile()) {
            f.delete();
            if (f.equals(createdRoot))
                break;
        }
    }

    @Test
    public void servingCellOfWcdmaAndLteMeasurements() throws Exception {
        // WCDMA: 1 header field, 1 carrier of 2 fields, then 2 cells of 8 fields; the second serves.
        writeResults("CELLMEAS,12:00:01.000,,5,1,0,1,2,10700,-70,2,8,"
                + "1,1,10700,100,-15.0,0,-95.0,0,"
                + "0,1,10700,200,-9.5,0,-81.5,0");
        NemoStats wcdma = app.getNemoStats();
        assertEquals("3G", wcdma.systemType);
        // The serving cell's -9.5 and -81.5, its fifth and seventh fields, come out as -9 and -81.
        assertEquals(-9, wcdma.signalQuality);
        assertEquals(-81, wcdma.signalStrength);

        // LTE: 1 header field, then 2 cells of 7 fields; the first serves.
        writeResults("CELLMEAS,12:00:02.000,,7,1,0,2,7,"
                + "0,3,1300,42,-60.0,-88.0,-11.0,"
                + "1,3,1300,43,-70.0,-99.0,-15.0");
        NemoStats lte = app.getNemoStats();
        assertEquals("4G", lte.systemType);
        // For LTE, strength comes from the serving cell's sixth field (-88.0) and quality from its
        // seventh (-11.0).
        assertEquals(-88, lte.signalStrength);
        assertEquals(-11, lte.signalQuality);
    }
}
