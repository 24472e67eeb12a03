/*
 * Single-method contract mapping a list, scale bounds and an input rectangle to a Rect2.
 */
package app.geometry3;

import java.util.ArrayList;

public interface RectTransform {
    Rect2 transform(ArrayList list, ScaleBounds scaleBounds, Rect2 rect2);
}
