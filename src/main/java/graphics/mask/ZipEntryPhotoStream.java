/*
 * Reads one entry of a zip file that is already open; each openStream call asks the zip file for a
 * new stream of that entry, so the zip file must stay open while it is read.
 */
package graphics.mask;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An entry of an open zip file.
 */
public final class ZipEntryPhotoStream extends StreamSource {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipEntryPhotoStream(ZipEntry entry, ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return zipFile.getInputStream(entry);
    }
}
