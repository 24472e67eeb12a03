/*
 * Mutable holder of a labelled rectangle's origin, size and per-axis scale. Width and height are
 * private with no accessors, so only the constructor sets them.
 */
package app.geometry2;

final public class BoundsInfo {
    public float originX;
    public float originY;
    private float width;
    private float height;
    public float scaleX;
    public float scaleY;
    public String label;

    public BoundsInfo(float originX, float originY, float width, float height, float scaleX, float scaleY, String label) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;

        this.label = label;
    }
}
