/*
 * Checks that LampRay hides its sprite when the angle gives no projected length. Otherwise the
 * sprite is shown, with its extent set to that length.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.pixi.TextureSprite;

@RunWith(RobolectricTestRunner.class)
public class LampRayTest {
    @Test
    public void theRayIsHiddenEdgeOnAndStretchedToItsProjectedLength() {
        // A sprite without a texture is enough here, because only its visibility and bounds are
        // read.
        TextureSprite image = new TextureSprite(null, false);
        LampRay ray = new LampRay(image);
        ray.setAngle(0f); // pointing at the viewer: no projected length
        assertFalse(image.isVisible());
        ray.setAngle(90f); // sideways, 400 away at depth 300: 400 * 500 / 800
        assertTrue(image.isVisible());
        float[] bounds = image.getBounds();
        // 400 * 500 / 800 = 250. The third bound holds that length, negated, and the first bound
        // stays at 0.
        assertEquals(-250f, bounds[2], 1e-3f);
        assertEquals(0f, bounds[0], 0f);
    }
}
