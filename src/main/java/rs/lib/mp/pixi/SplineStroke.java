package rs.lib.mp.pixi;

import app.geometry.Vec2;
import app.gl.ChartTransform;

/**
 * A rope (the kite scene's strings, `rs.lib.mp.pixi.Path` there): a line through points in the
 * coordinates of [container], of a colour, thickness and texture, smoothed by [subdivisions] steps
 * between two points. A physics actor moves the points from its bodies, placed in depth by
 * [projector]. A free rope hangs loose from its first point. How a rope is drawn (its shader) is
 * shown nowhere: it keeps its look and draws nothing (README).
 */
public class SplineStroke extends DisplayObject {
    private final ChartTransform projector;
    private final DisplayObject container;
    private final boolean free;
    private Vec2[] points = new Vec2[0];
    private float thickness = 1f;
    private int subdivisions = 1;
    private TextureRegion texture;

    public SplineStroke(ChartTransform projector, DisplayObject container) {
        this(projector, container, false);
    }

    public SplineStroke(ChartTransform projector, DisplayObject container, boolean free) {
        this.projector = projector;
        this.container = container;
        this.free = free;
    }

    public ChartTransform getProjector() {
        return projector;
    }

    public DisplayObject getContainer() {
        return container;
    }

    public boolean isFree() {
        return free;
    }

    public Vec2[] getPoints() {
        return points;
    }

    public void setPoints(Vec2[] points) {
        this.points = points;
    }

    public float getThickness() {
        return thickness;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public int getSubdivisions() {
        return subdivisions;
    }

    public void setSubdivisions(int subdivisions) {
        this.subdivisions = subdivisions;
    }

    public TextureRegion getTexture() {
        return texture;
    }

    public void setTexture(TextureRegion texture) {
        this.texture = texture;
    }
}
