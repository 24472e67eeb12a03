/*
 * Helpers for placing an image in a view rect. clampInside grows and slides a rect until it covers
 * bounds. The fit methods append a scale and then a translation to the caller's Matrix, two of
 * them after BitmapTransform.applyRotation, and interpolateRect blends two rects. Every fit method
 * post-multiplies, so any transform already in the matrix is applied first.
 */
package app.ui3;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import bitmap.transform.BitmapTransform;

public abstract class MatrixFit {
    public static void clampInside(RectF rect, RectF bounds) {
        // Holds width over height, the aspect ratio kept while the rect grows.
        float width = rect.width() / rect.height();
        if (rect.width() < bounds.width()) {
            // Negative insets grow the rect. A 50x100 rect in 100x100 bounds has ratio 0.5 and
            // gets insets of -25 and -50, which makes it 100x200.
            rect.inset((rect.width() - bounds.width()) / 2.0f, ((rect.width() - bounds.width()) / width) / 2.0f);
        }
        if (rect.height() < bounds.height()) {
            rect.inset((width * (rect.height() - bounds.height())) / 2.0f, (rect.height() - bounds.height()) / 2.0f);
        }
        // Once the rect covers the bounds in both sizes, each edge that leaves a gap is moved
        // flush, so the bounds end up inside the rect.
        if (rect.width() >= bounds.width() && rect.height() >= bounds.height()) {
            if (rect.left > bounds.left) {
                rect.offsetTo(bounds.left, rect.top);
            }
            if (rect.top > bounds.top) {
                rect.offsetTo(rect.left, bounds.top);
            }
            if (rect.right < bounds.right) {
                rect.offset(bounds.right - rect.right, 0.0f);
            }
            if (rect.bottom < bounds.bottom) {
                rect.offset(0.0f, bounds.bottom - rect.bottom);
            }
        }
    }

    public static void fitHeightMatrix(int imageWidth, int imageHeight, Rect rect, Matrix matrix) {
        // The scale matches the rect's height. A 200x100 image in a 400x300 rect at (0,0) scales
        // by 3, and its x offset is (400 - 600) / 2 = -100, which centres it horizontally.
        float height = (float) rect.height() / imageHeight;
        float width = rect.left + (rect.width() - (imageWidth * height)) / 2.0f;
        float top = rect.top;
        matrix.postScale(height, height);
        matrix.postTranslate(width, top);
    }

    public static void rotatedFitMatrix(int imageWidth, int imageHeight, Rect rect, int rotation, Matrix matrix) {
        BitmapTransform.applyRotation(matrix, rotation, imageWidth, imageHeight);
        int quarterTurns = rotation / 90;
        // Odd quarter turns swap width and height, so the scale uses the rotated size.
        if (quarterTurns % 2 != 0) {
            int swap = imageHeight;
            imageHeight = imageWidth;
            imageWidth = swap;
        }
        float width = (float) rect.width() / imageWidth;
        // Scales to the rect's width and puts the image's bottom edge on the rect's bottom.
        float height = (rect.top + rect.height()) - (imageHeight * width);
        matrix.postScale(width, width);
        matrix.postTranslate(rect.left, height);
    }

    public static void fitWidthMatrix(int imageWidth, int imageHeight, Rect rect, Matrix matrix) {
        float width = (float) rect.width() / imageWidth;
        float height = (rect.top + rect.height()) - (imageHeight * width);
        float left = rect.left;
        matrix.postScale(width, width);
        matrix.postTranslate(left, height);
    }

    public static void rotatedCenterMatrix(int imageWidth, int imageHeight, Rect rect, Matrix matrix, int rotation) {
        BitmapTransform.applyRotation(matrix, rotation, imageWidth, imageHeight);
        if (rotation / 90 % 2 != 0) {
            int swap = imageHeight;
            imageHeight = imageWidth;
            imageWidth = swap;
        }
        float width = (float) rect.width() / imageWidth;
        // Centres vertically: for a rect from 0 to 300 and a scaled height of 200, top is 150 -
        // 100 = 50.
        float height = (rect.top + (rect.height() / 2)) - ((imageHeight * width) / 2.0f);
        float left = rect.left;
        matrix.postScale(width, width);
        matrix.postTranslate(left, height);
    }

    /**
     * Linear for each edge: fraction 0 gives from, 1 gives to, and values outside 0..1
     * extrapolate.
     */
    public static void interpolateRect(RectF out, float fraction, RectF from, RectF to) {
        out.left = (from.left * (1.0f - fraction)) + (to.left * fraction);
        out.top = (from.top * (1.0f - fraction)) + (to.top * fraction);
        out.right = (from.right * (1.0f - fraction)) + (to.right * fraction);
        out.bottom = (from.bottom * (1.0f - fraction)) + (to.bottom * fraction);
    }
}
