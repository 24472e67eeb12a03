/*
 * Color spline with six points over keys -1 to 25. The last three, keyed 5, 12 and 25, carry the
 * same packed color integer, so that stretch of keys shares one color.
 */
package render.gradient;

import app.color.ColorSpline;
import app.spline.CurvePoint;

public final class SunriseGradient extends ColorSpline {
    public SunriseGradient() {
        super(
                new CurvePoint[]{
                        new CurvePoint(-1.0f, 16777164),
                        new CurvePoint(2.5f, 16774042),
                        new CurvePoint(4.0f, 16775096),
                        new CurvePoint(5.0f, 16777215),
                        new CurvePoint(12.0f, 16777215),
                        new CurvePoint(25.0f, 16777215)
                }
        );
    }
}
