/*
 * Fixed four-point curve for CurveBase, from 0.3 at 0 to 1 at 1, with the largest rise, 0.45 to
 * 0.9, between 0.4 and 0.6.
 */
package ui.easing;

import app.spline.CurveBase;
import app.spline.CurvePoint;

public final class EaseInOutCurve extends CurveBase {

    public EaseInOutCurve() {
        super(new CurvePoint[]{
            new CurvePoint(0, 0.3f),
            new CurvePoint(0.4f, 0.45f),
            new CurvePoint(0.6f, 0.9f),
            new CurvePoint(1, 1),
        });
    }
}
