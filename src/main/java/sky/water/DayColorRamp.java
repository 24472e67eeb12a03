/*
 * Singleton color spline with two points, at positions 0 and 20; the private constructor keeps
 * INSTANCE the only instance.
 */
package sky.water;

import app.color.ColorSpline;

import app.spline.CurvePoint;

public final class DayColorRamp extends ColorSpline {

    public static final DayColorRamp INSTANCE = new DayColorRamp();

    private DayColorRamp() {
        super(
                // points
                new CurvePoint[]{
                        new CurvePoint(0.0F, 32168),
                        new CurvePoint(20.0F, 1712936)
                }
        );
    }
}
