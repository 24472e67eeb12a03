/*
 * Supplies a fully transparent ARGB_8888 bitmap of the given width and height as a PNG stream.
 * Each openStream call builds and encodes a new bitmap and hands back the bytes from memory. Any
 * exception yields null instead of a stream.
 */
package graphics.mask;

import report.ErrorReporter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapMaskSource extends StreamSource {
    private final int width;
    private final int height;

    public BitmapMaskSource(int width, int height) {
        this.width = width;
        this.height = height;
    }


    @Override
    public InputStream openStream() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                // Error is not an Exception, so this escapes the catch below instead of returning
                // null.
                throw new Error("Failed to allocate buffer");
            }
            // Zero makes every pixel fully transparent black; setHasAlpha keeps the alpha channel
            // in the encoding.
            bitmap.eraseColor(0x0);
            bitmap.setHasAlpha(true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            if (!compressed) {
                // Reported before the throw because the catch below discards the exception.
                ErrorReporter.report(new IllegalStateException("Failed to compress mask bitmap"));
                throw new IOException("Failed to compress mask bitmap");
            }
            bitmap.recycle();
            byte[] bytes = stream.toByteArray();
            stream.close();
            return new ByteArrayInputStream(bytes);
        } catch (Exception ignored) {
            return null;
        }
    }
}
