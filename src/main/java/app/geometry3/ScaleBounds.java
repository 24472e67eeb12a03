/*
 * Mutable position, size and size limits; both minimums start as NaN and both maximums as positive
 * infinity.
 */
package app.geometry3;

public final class ScaleBounds {
    public float height;
    public float minWidth = Float.NaN;
    public float minHeight = Float.NaN;
    public float maxWidth = Float.POSITIVE_INFINITY;
    public float maxHeight = Float.POSITIVE_INFINITY;
    public float width;
    public float x;
    public float y;
}
