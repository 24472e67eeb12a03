package text;

import android.graphics.Paint;
import app.actor.FontStyle;
import rs.lib.mp.pixi.DisplayObject;

/**
 * A line of text in the display tree, in a font style. It is as wide as the text measures in its
 * font size, but no wider than maxWidth when one is set (NaN: no limit).
 */
public class TextField extends DisplayObject {
    private FontStyle fontStyle;
    private String text = "";
    private float maxWidth = Float.NaN;

    public TextField(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value == null ? "" : value;
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(float value) {
        maxWidth = value;
    }

    public float getWidth() {
        Paint paint = new Paint();
        paint.setTextSize(fontStyle == null ? 0f : fontStyle.getSize());
        float width = paint.measureText(text);
        return Float.isNaN(maxWidth) ? width : Math.min(width, maxWidth);
    }
}
