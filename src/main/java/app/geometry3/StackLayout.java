package app.geometry3;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;

/**
 * Places children one after another along an axis, gap apart, inside the padding. Across the
 * axis each child is aligned in the widest (tallest) child's room; along the axis the row is
 * aligned in the room that the container's minimum size leaves over. The result is the box that
 * holds it all, at least the minimum size.
 * Align codes as in the engine's other controls: 1 the centre; 2 and 4 the end (right, bottom);
 * any other value (0 left, 3 top, ...) the start.
 */
public abstract class StackLayout implements RectTransform {
    private final boolean horizontal;
    private float gap;
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;
    private int verticalAlign;
    private int horizontalAlign;

    protected StackLayout(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public float getGap() {
        return gap;
    }

    public void setGap(float gap) {
        this.gap = gap;
    }

    public void setPadding(float padding) {
        paddingLeft = padding;
        paddingRight = padding;
        paddingTop = padding;
        paddingBottom = padding;
    }

    public void setPaddingLeft(float padding) {
        paddingLeft = padding;
    }

    public void setPaddingRight(float padding) {
        paddingRight = padding;
    }

    /**
     * The alignment across the axis: vertical for a row, horizontal for a column.
     */
    public int getAlign() {
        return horizontal ? verticalAlign : horizontalAlign;
    }

    public void setAlign(int align) {
        if (horizontal) verticalAlign = align;
        else horizontalAlign = align;
    }

    public int getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(int align) {
        verticalAlign = align;
    }

    public int getHorizontalAlign() {
        return horizontalAlign;
    }

    public void setHorizontalAlign(int align) {
        horizontalAlign = align;
    }

    @Override
    public Rect2 transform(ArrayList list, ScaleBounds bounds, Rect2 result) {
        float along = 0f;
        float across = 0f;
        for (int i = 0; i < list.size(); i++) {
            DisplayObject child = (DisplayObject) list.get(i);
            along += (i == 0 ? 0f : gap) + lengthOf(child);
            across = Math.max(across, depthOf(child));
        }
        float padStart = horizontal ? paddingLeft : paddingTop;
        float padEnd = horizontal ? paddingRight : paddingBottom;
        float padSide = horizontal ? paddingTop : paddingLeft;
        float padOther = horizontal ? paddingBottom : paddingRight;
        float width = Math.max(orZero(bounds.minWidth), horizontal ? padStart + along + padEnd : padSide + across + padOther);
        float height = Math.max(orZero(bounds.minHeight), horizontal ? padSide + across + padOther : padStart + along + padEnd);
        float roomAlong = (horizontal ? width : height) - padStart - padEnd;
        float roomAcross = (horizontal ? height : width) - padSide - padOther;
        int alignAlong = horizontal ? horizontalAlign : verticalAlign;
        int alignAcross = horizontal ? verticalAlign : horizontalAlign;
        float position = padStart + offset(alignAlong, roomAlong - along);
        for (Object item : list) {
            DisplayObject child = (DisplayObject) item;
            float side = padSide + offset(alignAcross, roomAcross - depthOf(child));
            if (horizontal) {
                child.setX(position);
                child.setY(side);
            } else {
                child.setX(side);
                child.setY(position);
            }
            position += lengthOf(child) + gap;
        }
        result.left = 0f;
        result.top = 0f;
        result.right = width;
        result.bottom = height;
        return result;
    }

    private float lengthOf(DisplayObject child) {
        return horizontal ? DisplayUtil.INSTANCE.widthOf(child) : DisplayUtil.INSTANCE.heightOf(child);
    }

    private float depthOf(DisplayObject child) {
        return horizontal ? DisplayUtil.INSTANCE.heightOf(child) : DisplayUtil.INSTANCE.widthOf(child);
    }

    private static float offset(int align, float free) {
        if (align == 1) return free / 2f;
        if (align == 2 || align == 4) return free;
        return 0f;
    }

    private static float orZero(float value) {
        return Float.isNaN(value) ? 0f : value;
    }
}
