/*
 * Serves a byte array already in memory as a stream source; each openStream call returns a new
 * stream that reads from the array's start.
 */
package graphics.mask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Photo bytes already in memory.
 */
public final class BytesPhotoStream extends StreamSource {
    private final byte[] bytes;

    public BytesPhotoStream(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(bytes);
    }
}
