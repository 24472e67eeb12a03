package app.display;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.util.AppContextHolder;
import java.lang.reflect.Method;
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
    public void anElongatedPhoneTakesTheBucketItsShortSideReaches() throws Exception {
        // 1233 px short side, aspect above 1.5: the first bucket with scale * 700 above it is 2.0.
        // The bucket is worked out here, not read through getDpi(), which keeps the first run's value.
        AppContextHolder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        Method resolve = DisplayScale.class.getDeclaredMethod("resolveDpiBucket", Context.class);
        resolve.setAccessible(true);
        int dpi = (Integer) resolve.invoke(DisplayScale.instance, RuntimeEnvironment.getApplication());
        assertEquals(2, dpi);
        assertEquals(2f, ScreenDensity.INSTANCE.calc(dpi), 0f);
    }
}
