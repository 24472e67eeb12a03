package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The sky editor's view: it shows its photo layer through its transform, the photo always covering the page (the
 * view's area inside the editor's frame). Gestures come to the layer, which moves the transform within the limits
 * given here: the photo may be zoomed from covering the page up to four times that.
 */
public class PhotoEditor extends View implements Editor {
    public interface Listener {
        void onLayerChanged();
    }

    private static final float MAX_ZOOM = 4f;
    private final Matrix transform = new Matrix();
    private final RectF pageBounds = new RectF();
    private final RectF photoBounds = new RectF();
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private PhotoLayer layer;

    public PhotoEditor(Context context) {
        super(context);
    }

    /** Shows [layer], its photo of [width] x [height] pixels fitted to cover the page. */
    public void setLayer(PhotoLayer layer, int width, int height) {
        this.layer = layer;
        photoBounds.set(0, 0, width, height);
        fitToPage();
    }

    public Matrix getTransform() {
        return transform;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public RectF getPageBounds() {
        return new RectF(pageBounds);
    }

    public void refresh() {
        invalidate();
    }

    /** Takes [matrix] as the transform; false when the photo does not cover the whole page with it. */
    public boolean applyMatrix(Matrix matrix) {
        if (matrix != transform) transform.set(matrix);
        for (Listener listener : new ArrayList<>(listeners)) listener.onLayerChanged();
        return covers(transform);
    }

    /** Whether [matrix] keeps the photo between covering the page and the largest zoom. */
    public boolean canApplyMatrix(Matrix matrix) {
        float scale = scaleOf(matrix);
        return scale >= minScale() - 0.0001f && scale <= minScale() * MAX_ZOOM && covers(matrix);
    }

    /** The zoom step [step] cut to what the zoom limits leave of it; null when none is left. */
    public Matrix fitMatrix(Matrix step) {
        float scale = scaleOf(transform);
        float factor = scaleOf(step);
        float fitted = Math.max(minScale(), Math.min(minScale() * MAX_ZOOM, scale * factor)) / scale;
        if (Math.abs(fitted - 1f) < 0.0001f) return null;
        float[] v = new float[9];
        step.getValues(v);
        // the same focus: the step's own translation scaled by the part of the zoom that is kept
        Matrix result = new Matrix();
        float focusX = factor == 1f ? 0f : v[Matrix.MTRANS_X] / (1f - factor);
        float focusY = factor == 1f ? 0f : v[Matrix.MTRANS_Y] / (1f - factor);
        result.setScale(fitted, fitted, focusX, focusY);
        return result;
    }

    /** The step [step] moved so that the photo still covers the page after it; null when it can't. */
    public Matrix clampMatrix(Matrix step) {
        Matrix next = new Matrix(transform);
        next.postConcat(step);
        RectF mapped = new RectF();
        next.mapRect(mapped, photoBounds);
        if (mapped.width() < pageBounds.width() - 0.5f || mapped.height() < pageBounds.height() - 0.5f) return null;
        float dx = 0, dy = 0;
        if (mapped.left > pageBounds.left) dx = pageBounds.left - mapped.left;
        if (mapped.right < pageBounds.right) dx = pageBounds.right - mapped.right;
        if (mapped.top > pageBounds.top) dy = pageBounds.top - mapped.top;
        if (mapped.bottom < pageBounds.bottom) dy = pageBounds.bottom - mapped.bottom;
        step.postTranslate(dx, dy);
        return step;
    }

    @Override
    public Matrix limitTransform(Matrix delta) {
        float[] v = new float[9];
        delta.getValues(v);
        RectF mapped = new RectF();
        transform.mapRect(mapped, photoBounds);
        float dx = Math.max(pageBounds.right - mapped.right, Math.min(pageBounds.left - mapped.left, v[Matrix.MTRANS_X]));
        float dy = Math.max(pageBounds.bottom - mapped.bottom, Math.min(pageBounds.top - mapped.top, v[Matrix.MTRANS_Y]));
        if (dx == 0f && dy == 0f) return null;
        Matrix result = new Matrix();
        result.setTranslate(dx, dy);
        return result;
    }

    private boolean covers(Matrix matrix) {
        RectF mapped = new RectF();
        matrix.mapRect(mapped, photoBounds);
        return mapped.left <= pageBounds.left + 0.5f && mapped.top <= pageBounds.top + 0.5f
                && mapped.right >= pageBounds.right - 0.5f && mapped.bottom >= pageBounds.bottom - 0.5f;
    }

    private float minScale() {
        if (photoBounds.isEmpty()) return 1f;
        return Math.max(pageBounds.width() / photoBounds.width(), pageBounds.height() / photoBounds.height());
    }

    private static float scaleOf(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private void fitToPage() {
        if (photoBounds.isEmpty() || pageBounds.isEmpty()) return;
        float scale = minScale();
        transform.setScale(scale, scale);
        transform.postTranslate(pageBounds.centerX() - photoBounds.width() * scale / 2f, pageBounds.centerY() - photoBounds.height() * scale / 2f);
        applyMatrix(transform);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pageBounds.set(0, 0, w, h);
        fitToPage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layer != null) layer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (layer == null) return false;
        layer.handleTouch(event);
        return true;
    }
}
