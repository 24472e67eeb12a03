/*
 * Scalar curve from 0 at key -2 to 0.8 at key 1. It holds 0.8 at 4.5, then reaches 1.0 at key 8.
 */
package render.gradient;

import app.spline.CurveBase;
import app.spline.CurvePoint;

public final class DuskCurve extends CurveBase {
    public DuskCurve() {
        super(
                new CurvePoint[]{
                        new CurvePoint(-2.0f, 0.0f),
                        new CurvePoint(1.0f, 0.8f),
                        new CurvePoint(4.5f, 0.8f),
                        new CurvePoint(8.0f, 1.0f)
                }
        );
    }
}
