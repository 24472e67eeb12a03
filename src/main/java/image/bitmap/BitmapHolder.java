/*
 * Owns one bitmap and frees its pixel memory when disposed.
 */
package image.bitmap;

import android.graphics.Bitmap;

import util.Disposable;

public final class BitmapHolder extends Disposable {
    public Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void dispose() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        this.bitmap = null;
    }
}
