package rs.lib.mp.pixi;

import app.geometry.Vec2;
import app.gl.ChartTransform;
import java.util.ArrayList;

/**
 * A rope: a line through points in the coordinates of [container]. A physics actor moves the
 * points from its bodies, placed in depth by [projector].
 */
public class SplineStroke extends DisplayObject {
    private final ChartTransform projector;
    private final DisplayObject container;
    private final ArrayList<Vec2> points = new ArrayList<>();

    public SplineStroke(ChartTransform projector, DisplayObject container) {
        this.projector = projector;
        this.container = container;
    }

    public ChartTransform getProjector() {
        return projector;
    }

    public DisplayObject getContainer() {
        return container;
    }

    public ArrayList<Vec2> getPoints() {
        return points;
    }
}
