/*
 * Opens a local file as a new FileInputStream on each call, so a missing or unreadable file shows
 * up as an IOException; toString names the file.
 */
package graphics.mask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A local file.
 */
public final class FileSource extends StreamSource {
    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public String toString() {
        return "FileSource " + file;
    }
}
