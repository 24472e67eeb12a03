/*
 * Singleton color spline whose two points, at positions 0 and 20, match those of DayColorRamp
 * exactly.
 */
package sky.water;

import app.color.ColorSpline;

import app.spline.CurvePoint;

public final class DuskColorRamp extends ColorSpline {

    public static final DuskColorRamp INSTANCE = new DuskColorRamp();

    private DuskColorRamp() {
        super(
                new CurvePoint[]{
                        new CurvePoint(0.0F, 32168),
                        new CurvePoint(20.0F, 1712936)
                }
        );
    }
}
