/*
 * Builds a fresh array of seven curve points on each call, with keys in ascending order from -15
 * to 25. Each point carries its own list of color stops, and within every list the second
 * ColorStop argument climbs from 0 to 255. SkyGradientProvider passes this array to its base
 * class.
 */
package render.gradient;

import app.spline.CurvePoint;
import gradient.ColorStop;
import java.util.ArrayList;
import java.util.List;

final class ColorStopFactory {
    /**
     * Stateless singleton: createStops keeps no fields between calls.
     */
    public static final ColorStopFactory INSTANCE = new ColorStopFactory();

    private ColorStopFactory() {
    }

    public final CurvePoint[] createStops() {
        List<CurvePoint> stopList = new ArrayList<>();
        List<ColorStop> colors1 = new ArrayList<>();
        colors1.add(new ColorStop(2585, 0.0F, 0.0F, 4, null));
        colors1.add(new ColorStop(6500, 255.0F, 0.0F, 4, null));
        colors1.add(new ColorStop(6500, 255.0F, 0.0F, 4, null));
        // Keys here are written as an offset plus -3, so this point sits at -12 + -3 = -15. The
        // next three land at -8, -6 and -1.
        stopList.add(new CurvePoint(-12 + -3.0F, colors1));
        List<ColorStop> colors2 = new ArrayList<>();
        colors2.add(new ColorStop(2585, 0.0F, 0.0F, 4, null));
        colors2.add(new ColorStop(6495, 125.0F, 0.0F, 4, null));
        colors2.add(new ColorStop(19325, 255.0F, 0.0F, 4, null));
        colors2.add(new ColorStop(19325, 255.0F, 0.0F, 4, null));
        stopList.add(new CurvePoint(-5 + -3.0F, colors2));
        List<ColorStop> colors3 = new ArrayList<>();
        colors3.add(new ColorStop(332835, 0.0F, 0.0F, 4, null));
        colors3.add(new ColorStop(664385, 84.0F, 0.0F, 4, null));
        colors3.add(new ColorStop(1648734, 168.0F, 0.0F, 4, null));
        colors3.add(new ColorStop(10172215, 255.0F, 0.0F, 4, null));
        // This list has four stops, at 0, 84, 168 and 255, so it is spaced evenly in thirds.
        stopList.add(new CurvePoint(-3 + -3.0F, colors3));
        List<ColorStop> colors4 = new ArrayList<>();
        colors4.add(new ColorStop(79716, 0.0F, 0.0F, 4, null));
        colors4.add(new ColorStop(2115172, 96.0F, 0.0F, 4, null));
        colors4.add(new ColorStop(2115172, 96.0F, 0.0F, 4, null));
        colors4.add(new ColorStop(16351839, 255.0F, 0.0F, 4, null));
        stopList.add(new CurvePoint(2 + -3.0F, colors4));
        List<ColorStop> colors5 = new ArrayList<>();
        colors5.add(new ColorStop(4746901, 0.0F, 0.0F, 4, null));
        colors5.add(new ColorStop(16094051, 255.0F, 0.0F, 4, null));
        colors5.add(new ColorStop(16094051, 255.0F, 0.0F, 4, null));
        // From here the keys are plain values, 3, 6 and 25, which keeps the whole array in
        // ascending key order after -1.
        stopList.add(new CurvePoint(3.0F, colors5));
        List<ColorStop> colors6 = new ArrayList<>();
        colors6.add(new ColorStop(350900, 0.0F, 0.0F, 4, null));
        colors6.add(new ColorStop(8897475, 255.0F, 0.0F, 4, null));
        // The last two points each hold just two stops, at 0 and 255.
        stopList.add(new CurvePoint(6.0F, colors6));
        List<ColorStop> colors7 = new ArrayList<>();
        colors7.add(new ColorStop(420299, 0.0F, 0.0F, 4, null));
        colors7.add(new ColorStop(9492735, 255.0F, 0.0F, 4, null));
        stopList.add(new CurvePoint(25.0F, colors7));
        // New lists and a new array are built on every call, so separate callers never receive the
        // same instances.
        return stopList.toArray(new CurvePoint[0]);
    }
}
