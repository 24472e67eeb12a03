/*
 * Color spline with four points keyed -12, -5, 0 and 5, each holding a color as a packed integer
 * passed straight to ColorSpline.
 */
package render.gradient;

import app.color.ColorSpline;
import app.spline.CurvePoint;

public final class NightGradient extends ColorSpline {
    public NightGradient() {
        super(
                new CurvePoint[]{
                        new CurvePoint(-12.0f, 2105376),
                        new CurvePoint(-5.0f, 4210752),
                        new CurvePoint(0.0f, 8421504),
                        new CurvePoint(5.0f, 11322326)
                }
        );
    }
}
