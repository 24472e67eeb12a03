/*
 * Checks that ContentZipEntrySource, given a context, a uri and an entry name, opens a stream over
 * only that entry's bytes inside a zip archive. It also checks that asking for a name the archive
 * lacks ends in an IOException.
 */
package graphics.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentZipEntrySourceTest {
    @Test
    public void readsTheNamedEntryOfALandscapeArchive() throws Exception {
        File zip = File.createTempFile("landscape", ".yla");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Two entries are written so that the read below shows the source skips mask.png and
            // returns only the bytes of the named second entry.
            out.putNextEntry(new ZipEntry("mask.png"));
            out.write(new byte[] {1, 2});
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(new byte[] {7, 8, 9});
        }
        Uri uri = Uri.fromFile(zip);
        try (InputStream in = new ContentZipEntrySource(RuntimeEnvironment.getApplication(), uri, "photo.jpg").openStream()) {
            assertEquals(7, in.read());
            assertEquals(8, in.read());
            assertEquals(9, in.read());
            // Getting -1 after three bytes shows the stream stops at the entry's own length.
            assertEquals(-1, in.read());
        }
        // Both the construction and openStream sit inside the lambda, so an IOException from
        // either step satisfies this check.
        assertThrows(IOException.class,
            () -> new ContentZipEntrySource(RuntimeEnvironment.getApplication(), uri, "none.png").openStream());
    }
}
