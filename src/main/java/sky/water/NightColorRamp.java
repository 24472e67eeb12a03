/*
 * Singleton color spline keyed at 0 and 20 that starts with DayColorRamp's first value but ends on
 * a different value at 20.
 */
package sky.water;

import app.color.ColorSpline;

import app.spline.CurvePoint;

public final class NightColorRamp extends ColorSpline {

    public static final NightColorRamp INSTANCE = new NightColorRamp();

    private NightColorRamp() {
        super(
                new CurvePoint[]{
                        new CurvePoint(0.0F, 32168),
                        new CurvePoint(20.0F, 399435)
                }
        );
    }
}
