/*
 * Opens one named entry of the zip archive a uri names: the archive is read through
 * ContentUriSource, its entries are scanned in order, and the zip stream is returned at the
 * matching entry's data, so the caller owns it and closing it closes the uri's stream.
 */
package graphics.mask;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One entry of the zip archive a uri names; the stream starts at the entry's data.
 */
public final class ContentZipEntrySource extends StreamSource {
    private final Context context;
    private final Uri uri;
    private final String fileName;

    public ContentZipEntrySource(Context context, Uri uri, String fileName) {
        this.context = context;
        this.uri = uri;
        this.fileName = fileName;
    }

    @Override
    public InputStream openStream() throws IOException {
        ZipInputStream zip = new ZipInputStream(new ContentUriSource(context, uri).openStream());
        try {
            // Names must match exactly and the first match wins; if none matches, the archive is
            // closed and an IOException is thrown.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(fileName)) return zip;
            }
        } catch (IOException e) {
            // A read error closes the archive before it is rethrown; a failure while closing is
            // dropped so the first error is kept.
            try {
                zip.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        zip.close();
        throw new IOException("File NOT found " + fileName);
    }

    @Override
    public String toString() {
        return "ContentZipEntrySource " + uri + " " + fileName;
    }
}
