package bitmap.transform;

import photo2.PhotoData;

import app.ui3.MatrixFit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public abstract class BitmapTransform {

    /**
     * Rotates the bitmap and cuts the mask pattern out of it
     *
     * @param rotation Angle to rotate
     * @param bmp bitmap to rotate
     * @param p1 mask pattern, may be null
     * @return transformed image
     */
    public static Bitmap compose(int rotation, Bitmap bmp, Bitmap p1) {
        return rotateMasked(rotation, bmp, p1);
    }

    public static Bitmap rotateMasked (int rotation, Bitmap bmp, Bitmap p1) {
        // The target bitmap
        int rw = bmp.getWidth();
        int rh = bmp.getHeight();
        // An odd number of quarter turns (90 or 270) swaps width and height, e.g. a 400x300 image
        // rotated 90 needs a 300x400 target.
        int rotationt = rotation / 90 % 2;
        if (rotationt != 0) {
            rw = bmp.getHeight();
            rh = bmp.getWidth();
        }
        Bitmap bm = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0);
        // The canvas to paint your images on
        Canvas canvas = new Canvas(bm);
        // Concatenation = stacking matrices so they are combined into a single operation
        Matrix concatenation = new Matrix();
        // The rotation pivots on the origin, so applyRotation translates the result back into the
        // positive quadrant of the target.
        applyRotation(concatenation, rotation, bmp.getWidth(), bmp.getHeight());
        // Set the combined matrix on the canvas
        canvas.concat(concatenation);
        // Paint your image to the canvas
        canvas.drawBitmap(bmp, 0, 0, null);
        if (p1 == null) {
            return bm;
        }

        // DST_OUT clears the image where the pattern is opaque
        Paint paint = new Paint();
        // The mask must be drawn after the image, since DST_OUT only clears pixels that are
        // already on the canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix m2 = new Matrix();
        // The mask is drawn under the same rotation as the image, so it is scaled to the image
        // width and has to share the aspect of the unrotated image.
        if (p1.getWidth() != bmp.getWidth()) {
            float s = (float) bmp.getWidth() / p1.getWidth();
            m2.setScale(s, s);
        }
        // Paint mask to canvas
        canvas.drawBitmap(p1, m2, paint);
        return bm;
    }

    /**
     * Create thumbnail tinted with photo tinting
     *
     * @param res photo data
     * @param tw width of the thumbnail
     * @return thumbnail bitmap
     */
    public static Bitmap createTintedThumbnail(PhotoData res, int tw) {
        final Bitmap scaledPhotoBm = res.bitmap;
        int photoWidth = scaledPhotoBm.getWidth();
        int photoHeight = scaledPhotoBm.getHeight();
        // Same quarter-turn swap as rotateMasked, so the thumbnail height follows the rotated
        // aspect.
        int rotationt = res.landscapeInfo.getManifest().getDefaultView().getRotation() / 90 % 2;
        if (rotationt != 0) {
            photoWidth = scaledPhotoBm.getHeight();
            photoHeight = scaledPhotoBm.getWidth();
        }
        // Height keeps the aspect, e.g. tw=200 on a 400x300 photo gives th=150.
        int th = (int) ((float) tw / photoWidth * photoHeight);
        Rect dst = new Rect(0, 0, tw, th);
        Matrix m = new Matrix();
        MatrixFit.rotatedFitMatrix(scaledPhotoBm.getWidth(), scaledPhotoBm.getHeight(), dst, res.landscapeInfo.getManifest().getDefaultView().getRotation(), m);
        Bitmap maskedPhotoBm = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        final Canvas cw = new Canvas(maskedPhotoBm);
        cw.setMatrix(m);
        cw.drawBitmap(scaledPhotoBm, 0, 0, null);

        // Draw the mask into a separate bitmap
        Bitmap dstBm = Bitmap.createBitmap(tw, th ,Bitmap.Config.ARGB_8888);
        cw.setBitmap(dstBm);
        // The mask is drawn with the same fit matrix as the photo so both line up, and m2 first
        // brings the mask to photo width.
        cw.setMatrix(m);
        Matrix m2 = new Matrix();
        if (scaledPhotoBm.getWidth() != res.mask.getWidth()) {
            float s = (float) scaledPhotoBm.getWidth() / res.mask.getWidth();
            m2.setScale(s, s);
        }
        cw.drawBitmap(res.mask, m2, null);
        // Tint the mask
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);
        // SRC_IN keeps the mask's alpha but replaces its colour with the tint.
        new Canvas(dstBm).drawBitmap(dstBm, 0, 0, p);

        // Overlay the tinted mask on the photo
        Canvas cw2 = new Canvas(maskedPhotoBm);
        Paint p2 = new Paint();
        // 180 of 255 leaves the photo partly visible under the tinted mask.
        p2.setAlpha(180);
        cw2.drawBitmap(dstBm, 0, 0, p2);
        dstBm.recycle();

        return maskedPhotoBm;
    }

    /**
     * Returns the smaller ratio, so scaling by it keeps both sides of the source inside the
     * destination.
     */
    public static float fitScale(float sw, float sh, float dw, float dh) {
        float xScale = dw / sw;
        float yScale = dh / sh;
        return Math.min(yScale, xScale);
    }

    /**
     * Only 0, 90, 180 and 270 get a translation; other angles are rotated but left partly outside
     * the target.
     */
    public static void applyRotation(Matrix m, int rotation, float imageWidth, float imageHeight) {
        m.postRotate(rotation);
        if (rotation == 90) {
            m.postTranslate(imageHeight, 0);
        } else if (rotation == 180) {
            m.postTranslate(imageWidth, imageHeight);
        } else if (rotation == 270) {
            m.postTranslate(0, imageWidth);
        }
    }
}
