/*
 * Scalar curve from 0.37 at key 0 to 0.5 at 8, with the last point at 25 also holding 0.5.
 */
package render.gradient;

import app.spline.CurveBase;
import app.spline.CurvePoint;

public final class TwilightCurve extends CurveBase {
    public TwilightCurve() {
        super(
                new CurvePoint[]{
                        new CurvePoint(0.0f, 0.37f),
                        new CurvePoint(8.0f, 0.5f),
                        new CurvePoint(25.0f, 0.5f)
                }
        );
    }
}
