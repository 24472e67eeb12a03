/*
 * Scalar curve taking 0 at key -1, 0.8 at key 0 and 1.0 at key 25.
 */
package render.gradient;

import app.spline.CurveBase;
import app.spline.CurvePoint;

public final class DawnCurve extends CurveBase {
    public DawnCurve() {
        super(
                new CurvePoint[]{
                        new CurvePoint(-1.0f, 0.0f),
                        new CurvePoint(0.0f, 0.8f),
                        new CurvePoint(25.0f, 1.0f)
                }
        );
    }
}
