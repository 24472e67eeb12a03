/*
 * Gradient provider seeded with the seven-point stop array that ColorStopFactory builds on each
 * construction.
 */
package render.gradient;

import gradient.GradientProviderBase;

public final class SkyGradientProvider extends GradientProviderBase {
    public SkyGradientProvider() {
        super(ColorStopFactory.INSTANCE.createStops());
    }
}
