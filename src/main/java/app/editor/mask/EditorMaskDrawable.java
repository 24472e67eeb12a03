/*
 * Draws an editor overlay made of four painted strips that frame an inner area, with a bitmap of
 * the source image fitted into that area inside the frame. The constructor reads the border size
 * and bottom inset from the editor state. It renders the mask once in createMask, then places the
 * strips against the current bounds in layoutRects. computeSize gives the width inside the side
 * strips and the height left free below the image, and recycle releases both bitmaps.
 */
package app.editor.mask;

import app.res.ColorRes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.display2.DisplayUtils;

import rs.lib.mp.pixi.Size;

public class EditorMaskDrawable extends Drawable {
    private final Bitmap sourceBitmap;
    private final Rect topLeftRect;
    private final Rect topRect;
    private final Rect rightRect;
    private final Rect bottomRect;
    private final Paint paint;
    private final yo.skyeraser.core.editor.EditorState editorState;

    private final int borderSize;
    private final int bottomInset;

    /**
     * Holds the source image rendered at its fitted size; it is built only once, because
     * createMask returns early when it is set.
     */
    private Bitmap maskBitmap;
    private final RectF maskArea;
    private RectF sourceBounds;
    private Canvas maskCanvas;
    private Matrix matrix;

    /**
     * A fixed 54.85 dp in pixels, for example 164.55 at density 3; only the layout mode 2 phone
     * branch of computeSize uses it.
     */
    private float bottomOffset;
    private final int layoutMode;

    private final boolean tablet;

    public EditorMaskDrawable(Context context,
                              yo.skyeraser.core.editor.EditorState editorState,
                              int layoutMode,
                              Bitmap bitmap,
                              Rect bounds) {
        int color = ContextCompat.getColor(context, ColorRes.maskColor);

        setBounds(bounds);

        tablet = DisplayUtils.isTablet(context);

        // Paint
        paint = new android.graphics.Paint();
        paint.setColor(color);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Layout constants
        borderSize = editorState.getBorderSize();
        bottomInset = editorState.getBottomInset();

        // Placeholders so the final fields exist; layoutRects overwrites every coordinate of each.
        topLeftRect = new Rect(0, 0, borderSize, borderSize);
        topRect = new Rect(0, 0, borderSize, borderSize);
        rightRect = new Rect(borderSize, 0, borderSize, borderSize);
        bottomRect = new Rect(borderSize, 0, borderSize, borderSize);

        // This field must be set before createMask runs, because createMask reads the view size
        // through it.
        this.editorState = editorState;
        this.layoutMode = layoutMode;
        this.sourceBitmap = bitmap;
        sourceBounds = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
        matrix = new Matrix();
        maskArea = new RectF();

        float density = context.getResources().getDisplayMetrics().density;
        bottomOffset = 54.85f * density;

        createMask();
        layoutRects();
    }

    /**
     * The left and right strips span the full height, and the top and bottom strips fit between
     * them. For bounds 1080x1920, border 40 and inset 200 this gives left 0,0,40,1920, top
     * 40,0,1040,40, right 1040,0,1080,1920 and bottom 40,1720,1040,1920.
     */
    private void layoutRects() {
        // Left
        topLeftRect.left = 0;
        topLeftRect.top = 0;
        topLeftRect.right = borderSize;
        topLeftRect.bottom = getBounds().height();

        // Top
        topRect.left = borderSize;
        topRect.top = 0;
        topRect.right = getBounds().width() - borderSize;
        topRect.bottom = borderSize;

        // Right
        rightRect.left = getBounds().width() - borderSize;
        rightRect.top = 0;
        rightRect.right = getBounds().width();
        rightRect.bottom = getBounds().height();

        // Bottom
        bottomRect.left = borderSize;
        bottomRect.top = getBounds().height() - bottomInset;
        bottomRect.right = getBounds().width() - borderSize;
        bottomRect.bottom = getBounds().height();
    }

    private void createMask() {
        if (maskBitmap != null) {
            // already created
            return;
        }
        matrix.reset();

        // Mask area (inside borders)
        maskArea.left = 0f;
        maskArea.top = 0f;

        Size size = editorState.getViewSize();

        maskArea.right = size.width - 2 * borderSize;
        // For a 1080x1920 view with border 40 and inset 200, the mask area is 1000x1680.
        maskArea.bottom = size.height - borderSize - bottomInset;

        // Sizes are truncated to int, and Android rejects a width or height of zero or less. The
        // view must therefore be wider than two borders and taller than the border plus the inset.
        maskBitmap = Bitmap.createBitmap(
                (int) maskArea.width(),
                (int) maskArea.height(),
                Bitmap.Config.ARGB_8888
        );

        maskCanvas = new Canvas(maskBitmap);
        // Clears the bitmap to fully transparent, so pixels outside the fitted image stay
        // see-through.
        maskCanvas.drawColor(0);

        // START scales uniformly to fit and pins the image to the top-left corner. For example, a
        // 2000x1000 source fitted into 1000x1680 scales by 0.5 to 1000x500 at the top.
        matrix.setRectToRect(
                sourceBounds,
                maskArea,
                Matrix.ScaleToFit.START
        );

        maskCanvas.setMatrix(matrix);
        maskCanvas.drawBitmap(sourceBitmap, 0f, 0f, null);
    }

    public Rect getInnerBounds() {
        Size size = editorState.getViewSize();

        return new Rect(
                borderSize,
                borderSize,
                (int) size.width - borderSize,
                (int) size.height - bottomInset
        );
    }

    public Size computeSize() {
        Size result = new Size();

        // layout mode 2 on a non-tablet uses the fixed bottom offset
        if (!tablet && layoutMode == 2) {
            // The bounds height minus the top strip, the bottom strip and bottomOffset; with 1920,
            // 40, 200 and 164.55 this is 1515.45.
            result.height =
                    topLeftRect.height()
                            - topRect.height()
                            - bottomRect.height()
                            - bottomOffset;
        } else {
            // Maps the source through the fitting matrix to get the drawn image size. A 1000x500
            // fit in a 1680-high area leaves a height of 1180 below the image.
            RectF destinationBounds = new RectF(sourceBounds);
            matrix.mapRect(destinationBounds);
            result.height = maskArea.height() - destinationBounds.height();
        }

        // The bounds width minus two strips of borderSize each, so 1080 minus 40 and 40 gives
        // 1000.
        result.width = getBounds().width()
                - topLeftRect.width()
                - rightRect.width();

        return result;
    }


    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(topLeftRect, paint);
        canvas.drawRect(topRect, paint);
        canvas.drawRect(rightRect, paint);
        canvas.drawRect(bottomRect, paint);
        // Offsetting by borderSize on both axes puts the mask's origin at the inner area's
        // top-left corner.
        canvas.drawBitmap(maskBitmap, borderSize, borderSize, null);
    }

    /**
     * Also recycles the bitmap passed to the constructor, so the drawable owns it; draw must not
     * run afterwards.
     */
    public void recycle() {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }
        if (maskCanvas != null) {
            maskCanvas.setBitmap(null);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
