package graphics.mask;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A mask bitmap encoded as PNG (lossless, alpha kept), as BitmapMaskSource encodes an empty one.
 */
public final class BitmapMaskStream extends StreamSource {
    private final Bitmap bitmap;

    public BitmapMaskStream(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public InputStream openStream() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            throw new IOException("Failed to compress mask bitmap");
        }
        return new ByteArrayInputStream(stream.toByteArray());
    }
}
