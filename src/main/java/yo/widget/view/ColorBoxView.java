/*
 * Draws a rectangle the size of the view, filled with one color and outlined with a 1dp stroke.
 * Callers change the fill through setColor and the outline through setFrameColor.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.ui.intent.DimensionUtils;

public class ColorBoxView extends View {
    private Rect bounds;
    private Paint strokePaint;
    private Paint fillPaint;

    public ColorBoxView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    private void initPaints() {
        Paint paint = new Paint();
        strokePaint = paint;
        paint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(-16777216);
        Paint framePaint = this.strokePaint;
        framePaint.setStrokeWidth(DimensionUtils.dpToPx(getContext(), 1));
        Paint boxPaint = new Paint();
        this.fillPaint = boxPaint;
        boxPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(-1);
        // Stays empty until onSizeChanged supplies the view's real size, so a draw before layout
        // paints nothing visible.
        bounds = new Rect(0, 0, 0, 0);
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        // The fill is drawn first and the stroke second, so the outline stays on top of the fill.
        canvas.drawRect(bounds, fillPaint);
        canvas.drawRect(bounds, strokePaint);
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds = new Rect(0, 0, w, h);
    }

    public void setColor (int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setFrameColor (int color) {
        // Unlike setColor, this does not call invalidate, so the new frame color shows only at the
        // next redraw.
        strokePaint.setColor(color);
    }
}
