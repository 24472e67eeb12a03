/*
 * Color spline built from the stops returned by DefaultStopFactory's createStops.
 */
package render.gradient;

import app.color.ColorSpline;

public final class DefaultGradient extends ColorSpline {
    public DefaultGradient() {
        super(DefaultStopFactory.INSTANCE.createStops());
    }
}
