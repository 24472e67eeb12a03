/*
 * Interpolates a two-stop gradient at a ratio between its stops and checks the alpha and red
 * channel of the result, then checks that a ratio past the last stop gives null.
 */
package gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.color.ColorWithAlpha;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GradientUtilTest {
    @Test
    public void colourAndAlphaInterpolateBetweenTheStopsAroundTheRatio() {
        ArrayList<ColorStop> stops = new ArrayList<>(Arrays.asList(
                new ColorStop(0x000000, 0f, 0f), new ColorStop(0xFF0000, 100f, 1f)));
        // 25 lies a quarter of the way from 0 to 100, which gives alpha 0.25 and red about a
        // quarter of 0xFF, 0x3F.
        ColorWithAlpha c = GradientUtil.getLinearAlphaColor(stops, 25f, null);
        assertEquals(0.25f, c.getAlpha(), 1e-6f);
        assertEquals(0x3F, (c.getColor() >> 16) & 0xFF, 1);
        assertEquals(0, c.getColor() & 0xFFFF);
        assertNull(GradientUtil.getLinearAlphaColor(stops, 200f, c)); // above the last stop
    }
}
