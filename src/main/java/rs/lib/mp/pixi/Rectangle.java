package rs.lib.mp.pixi;

/**
 * Axis-aligned rectangle: origin x, y and size. Members go through the getters, so a subclass that
 * overrides them (a read-only view) is what the geometry uses.
 */
public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }
    public void setX(float value) { x = value; }
    public float getY() { return y; }
    public void setY(float value) { y = value; }
    public float getWidth() { return width; }
    public void setWidth(float value) { width = value; }
    public float getHeight() { return height; }
    public void setHeight(float value) { height = value; }

    public float getRight() { return getX() + getWidth(); }
    public float getBottom() { return getY() + getHeight(); }

    /** x of the rectangle mirrored about the y axis */
    public float getFlippedX() { return -getX() - getWidth(); }
    /** y of the rectangle mirrored about the x axis */
    public float getFlippedY() { return -getY() - getHeight(); }

    public float area() { return getWidth() * getHeight(); }

    public void setTo(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
    }

    /** Right and bottom edges are outside. */
    public boolean contains(float px, float py) {
        return px >= getX() && px < getRight() && py >= getY() && py < getBottom();
    }

    /** Overlap with a positive area; rectangles that only touch don't intersect. */
    public boolean intersects(Rectangle r) {
        return getX() < r.getRight() && r.getX() < getRight() && getY() < r.getBottom() && r.getY() < getBottom();
    }

    public Rectangle scaled(float k) {
        return new Rectangle(getX() * k, getY() * k, getWidth() * k, getHeight() * k);
    }

    /** Takes [r]'s position and size (the actors' bounds copy their computed bounds). */
    public void copyFrom(Rectangle r) {
        setTo(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /** Takes [range] as the x span: x its min, width up to its max (the saucer's chase widens its bounds so). */
    public void setRange(app.util.FloatRange range) {
        setX(range.getMin());
        setWidth(range.getMax() - range.getMin());
    }

    public Rectangle copy() {
        return new Rectangle(getX(), getY(), getWidth(), getHeight());
    }

    @Override
    public String toString() {
        return "Rectangle(x=" + getX() + ", y=" + getY() + ", width=" + getWidth() + ", height=" + getHeight() + ")";
    }
}
