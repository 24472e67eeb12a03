/*
 * Plain mutable rectangle given by four float edges, with no checks on their order.
 */
package app.geometry3;

public final class Rect2 {
    public float bottom;
    public float left;
    public float right;
    public float top;
}
