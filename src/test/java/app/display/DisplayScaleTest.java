package app.display;

import static org.junit.Assert.assertEquals;

import app.util.AppContextHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import rs.lib.mp.pixi.ScreenDensity;

@RunWith(RobolectricTestRunner.class)
public class DisplayScaleTest {
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void anElongatedPhoneTakesTheBucketItsShortSideReaches() {
        AppContextHolder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        // 1233 px short side, aspect above 1.5: the first bucket with scale * 700 above it is 2.0
        int dpi = DisplayScale.instance.getDpi();
        assertEquals(2, dpi);
        assertEquals(2f, ScreenDensity.INSTANCE.calc(dpi), 0f);
    }
}
