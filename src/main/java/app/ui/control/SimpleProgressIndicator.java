/*
 * Draws a horizontal progress bar from two colored rectangles: a background filling the control,
 * and a bar inset by padding whose width follows progress. Color and alpha setters change the
 * rectangles directly and return early when the value is unchanged. Padding and progress are only
 * stored; they call scheduleUpdate, and onRedraw recomputes the geometry from them.
 */
package app.ui.control;

import rs.core.MpLoggerKt;
import rs.lib.mp.pixi.ColorRectangle;

/**
 * Minimal progress indicator made by two rectangles: background and progress bar itself.
 */
public final class SimpleProgressIndicator extends RsControl {
    /**
     * Percent in the range 0 to 100; setProgress clamps into it.
     */
    private float progress;
    /**
     * Inset applied on every side of the bar; 2 by default.
     */
    private float padding = 2.0f;
    private final ColorRectangle background = new ColorRectangle();
    private final ColorRectangle bar = new ColorRectangle();

    /**
     * Both rectangles start at 4 by 4, and their real sizes come from onRedraw after setSize(200,
     * 4). The bar is added after the background, so it follows it in the child order.
     */
    public SimpleProgressIndicator() {
        this.background.setColor(16777215);
        this.background.setSize(4.0f, 4.0f);
        addChild(this.background);
        this.bar.setColor(3796484);
        this.bar.setSize(4.0f, 4.0f);
        addChild(this.bar);
        setSize(200.0f, 4.0f);
    }

    public final void setBackgroundAlpha(float value) {
        if (this.background.getAlpha() == value) {
            return;
        }
        this.background.setAlpha(value);
    }

    public final void setBackgroundColor(int value) {
        if (this.background.getColor() == value) {
            return;
        }
        this.background.setColor(value);
    }

    public final void setBarAlpha(float value) {
        if (this.bar.getAlpha() == value) {
            return;
        }
        this.bar.setAlpha(value);
    }

    public final void setBarColor(int value) {
        if (this.bar.getColor() == value) {
            return;
        }
        this.bar.setColor(value);
    }

    public final void setPadding(float value) {
        if (this.padding == value) {
            return;
        }
        this.padding = value;
        scheduleUpdate();
    }

    /**
     * NaN is logged and ignored, keeping the previous progress. Other values are clamped, so -5
     * becomes 0 and 150 becomes 100.
     */
    public final void setProgress(float value) {
        float aValue = value;
        if (Float.isNaN(aValue)) {
            MpLoggerKt.severe("SimpleProgressIndicator.set-progress(), percent is Float.NaN");
            return;
        }
        if (aValue < 0.0f) {
            aValue = 0.0f;
        }
        this.progress = aValue > 100.0f ? 100.0f : aValue;
        scheduleUpdate();
    }

    @Override
    protected void onRedraw() {
        float f = this.progress;
        // Example: width 200, progress 50, padding 2 gives a bar width of (200 - 4) * 0.5 = 98.
        float value2 = f / 100.0f;
        // Background always spans the full control size; only the bar is inset.
        this.background.setWidth(getWidth());
        this.background.setHeight(getHeight());
        this.bar.setX(this.padding);
        this.bar.setY(this.padding);
        // Floored at 0 so a control narrower than its padding never gives a negative width.
        this.bar.setWidth(Math.max(0.0f, (getWidth() - (this.padding * 2)) * value2));
        // With the default height 4 and padding 2, this gives 4 - 4 = 0.
        this.bar.setHeight(getHeight() - (this.padding * 2));
    }
}
