/*
 * Stores a segment as two Vec2 points and derives its deltas, length and angle from their first
 * two components on each call. Changes made through setStart or setEnd therefore show up in later
 * results.
 */
package geometry;

import app.geometry.Vec2;

/**
 * Line segment between two points; NaN coordinates are replaced by zero.
 */
public final class Segment {

    public Vec2 start;
    public Vec2 end;

    /**
     * Sanitized copies of the constructor arguments, used only to build start and end; setStart
     * and setEnd neither update them nor check for NaN.
     */
    private float startX;
    private float startY;

    private float endX;
    private float endY;

    public Segment(float startX, float startY, float endX, float endY) {
        super();

        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        if (Float.isNaN(this.startX)) {
            this.startX = 0.0F;
        }
        if (Float.isNaN(this.startY)) {
            this.startY = 0.0F;
        }
        if (Float.isNaN(this.endX)) {
            this.endX = 0.0F;
        }
        if (Float.isNaN(this.endY)) {
            this.endY = 0.0F;
        }
        this.start = new Vec2(this.startX, this.startY);
        this.end = new Vec2(this.endX, this.endY);
    }

    public final float getAngle() {
        float deltaX = getDeltaX();
        float deltaY = getDeltaY();
        float length = getLength();
        // Dividing both deltas by the same length keeps their ratio, so atan2 gives the direction
        // in degrees from -180 to 180. For example, start 0,0 and end 0,2 give atan2(1,0), which
        // is 90.
        return (float) (Math.atan2((deltaY / length), (deltaX / length)) * 180 / Math.PI);
    }

    public final float getDeltaX() {
        return end.getComponents()[0] - start.getComponents()[0];
    }

    public final float getDeltaY() {
        return end.getComponents()[1] - start.getComponents()[1];
    }

    public final float getLength() {
        float deltaX = getDeltaX();
        float deltaY = getDeltaY();
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    public final void setEnd(float x, float y) {
        end.getComponents()[0] = x;
        end.getComponents()[1] = y;
    }

    public final void setStart(float x, float y) {
        start.getComponents()[0] = x;
        start.getComponents()[1] = y;
    }

    @Override
    public String toString() {
        Vec2 startPoint = this.start;
        Vec2 endPoint = this.end;
        return "start=" + startPoint + ", end=" + endPoint;
    }
}
