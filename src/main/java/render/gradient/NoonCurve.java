/*
 * Scalar curve falling from 1.25 at key -12 to 1.15 at 4 and 0.5 at 9.
 */
package render.gradient;

import app.spline.CurveBase;
import app.spline.CurvePoint;

public final class NoonCurve extends CurveBase {
    public NoonCurve() {
        super(
                new CurvePoint[]{
                        new CurvePoint(-12.0f, 1.25f),
                        new CurvePoint(4.0f, 1.15f),
                        new CurvePoint(9.0f, 0.5f)
                }
        );
    }
}
