/*
 * Checks that a point transition moves two coordinates, reached through property accessors over
 * one array, along the straight line from start to end as its transformed value rises.
 */
package app.scaling;

import static org.junit.Assert.assertEquals;

import app.util.PropertyAccessor;
import org.junit.Test;

public class PointTransitionTest {
    private final float[] point = new float[2];

    private PropertyAccessor<Float> coordinate(int index) {
        return new PropertyAccessor<Float>() {
            @Override public Float get() { return point[index]; }
            @Override public void set(Float value) { point[index] = value; }
        };
    }

    @Test
    public void transformedValueMovesThePointAlongTheLineFromStartToEnd() {
        PointTransition transition = new PointTransition(coordinate(0), coordinate(1));
        transition.setStart(10f, 100f);
        transition.setEnd(50f, 20f);
        // A quarter of the way along: x = 10 + 0.25 * (50 - 10) = 20 and y = 100 + 0.25 * (20 -
        // 100) = 80.
        transition.setTransformed(0.25f);
        assertEquals(20f, point[0], 1e-5f);
        assertEquals(80f, point[1], 1e-5f);
        transition.setTransformed(1f);
        assertEquals(50f, point[0], 1e-5f);
        assertEquals(20f, point[1], 1e-5f);
    }
}
