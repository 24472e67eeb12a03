package text;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import app.actor.FontStyle;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Sizable;

/**
 * Text in the display tree, in a font style. The text is laid out in lines: it breaks at each
 * newline and, when maxWidth is set (NaN: no limit), between words so that no line is wider than
 * maxWidth; with maxLines above 0 only that many lines are kept. The field is as wide as its
 * widest line and as tall as its lines, unless a width or height is set; each line is placed in
 * the width by the alignment: 0 left, 1 centre, 2 right.
 */
public class TextField extends DisplayObject implements Sizable {
    private FontStyle fontStyle;
    private String text = "";
    private float maxWidth = Float.NaN;
    private int maxLines = 0;
    private float explicitWidth = Float.NaN;
    private float explicitHeight = Float.NaN;
    public int alignment = 0;
    /** Set to 1 by HeroAnimator; what a mode changes is shown nowhere, so nothing reads it (README). */
    public int mode = 0;

    private final ArrayList<String> lines = new ArrayList<>();
    private final ArrayList<Float> lineWidths = new ArrayList<>();
    private float textWidth;
    private float lineHeight;
    private boolean linesInvalid = true;

    public TextField(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    private display.ShadowStyle shadow;

    /** The text's shadow (null: none). */
    public display.ShadowStyle getShadow() {
        return shadow;
    }

    public void setShadow(display.ShadowStyle value) {
        shadow = value;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        linesInvalid = true;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value == null ? "" : value;
        linesInvalid = true;
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(float value) {
        maxWidth = value;
        linesInvalid = true;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int value) {
        maxLines = value;
        linesInvalid = true;
    }

    public int getAlign() {
        return alignment;
    }

    public void setAlign(int value) {
        alignment = value;
    }

    public List<String> getLines() {
        layoutLines();
        return lines;
    }

    public float getLineHeight() {
        layoutLines();
        return lineHeight;
    }

    /**
     * Where line [index] starts in the field's width, by the alignment.
     */
    public float getLineX(int index) {
        layoutLines();
        float free = getWidth() - lineWidths.get(index);
        if (alignment == 1) return free / 2f;
        if (alignment == 2) return free;
        return 0f;
    }

    @Override
    public float getWidth() {
        if (!Float.isNaN(explicitWidth)) return explicitWidth;
        layoutLines();
        return textWidth;
    }

    @Override
    public void setWidth(float value) {
        explicitWidth = value;
    }

    @Override
    public float getHeight() {
        if (!Float.isNaN(explicitHeight)) return explicitHeight;
        layoutLines();
        return lines.size() * lineHeight;
    }

    @Override
    public void setHeight(float value) {
        explicitHeight = value;
    }

    @Override
    public void setSize(float width, float height) {
        explicitWidth = width;
        explicitHeight = height;
    }

    private void layoutLines() {
        if (!linesInvalid) return;
        linesInvalid = false;
        lines.clear();
        lineWidths.clear();
        Paint paint = new Paint();
        paint.setTextSize(fontStyle == null ? 0f : fontStyle.getSize());
        if (fontStyle != null) paint.setTypeface(Typeface.create(fontStyle.getFontName(), Typeface.NORMAL));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        lineHeight = metrics.descent - metrics.ascent;
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && !Float.isNaN(maxWidth) && paint.measureText(longer) > maxWidth) {
                    addLine(paint, line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            addLine(paint, line);
        }
        while (maxLines > 0 && lines.size() > maxLines) {
            lines.remove(lines.size() - 1);
            lineWidths.remove(lineWidths.size() - 1);
        }
        textWidth = 0f;
        for (float width : lineWidths) textWidth = Math.max(textWidth, width);
    }

    private void addLine(Paint paint, String line) {
        lines.add(line);
        lineWidths.add(paint.measureText(line));
    }
}
