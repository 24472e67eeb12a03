/*
 * Scalar curve falling from 1.5 at key -12 to 1.25 at 10 and 0.75 at 20.
 */
package render.gradient;

import app.spline.CurveBase;
import app.spline.CurvePoint;

public final class WarmCurve extends CurveBase {
    public WarmCurve() {
        super(
                new CurvePoint[]{
                        new CurvePoint(-12.0f, 1.5f),
                        new CurvePoint(10.0f, 1.25f),
                        new CurvePoint(20.0f, 0.75f)
                }
        );
    }
}
