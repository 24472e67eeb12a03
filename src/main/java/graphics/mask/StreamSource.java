/*
 * Abstract source that opens an InputStream on request; opening may throw IOException.
 */
package graphics.mask;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSource {
    public abstract InputStream openStream() throws IOException;
}
