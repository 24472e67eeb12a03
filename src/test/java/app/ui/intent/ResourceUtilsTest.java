/*
 * Under the xxhdpi qualifier, the 48-pixel margin dimension converts to 16 dp, because xxhdpi has
 * three pixels per dp and 48 / 3 = 16.
 */
package app.ui.intent;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {
    @Test
    @Config(qualifiers = "xxhdpi")
    public void dimenToDpReadsTheAppsDimenAtAnyDensity() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals(48f, resources.getDimension(R.dimen.margin), 0f);
        assertEquals(16, ResourceUtils.dimenToDp(resources, R.dimen.margin));
    }
}
