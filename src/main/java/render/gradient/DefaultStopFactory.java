package render.gradient;

import app.spline.CurvePoint;

/**
 * The stops of DefaultGradient (colours 0xRRGGBB by sun elevation). No file gives them, so the
 * default gradient is plain white over the elevations its siblings span, -12 to 25 (README).
 */
final class DefaultStopFactory {
    public static final DefaultStopFactory INSTANCE = new DefaultStopFactory();

    private DefaultStopFactory() {
    }

    public final CurvePoint[] createStops() {
        return new CurvePoint[]{new CurvePoint(-12.0f, 0xFFFFFF), new CurvePoint(25.0f, 0xFFFFFF)};
    }
}
