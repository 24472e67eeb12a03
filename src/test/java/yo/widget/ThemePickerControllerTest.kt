/*
 * Drives the widget theme picker on a bare activity that shows the widget configuration layout.
 * The controller reads the saved settings, writes each tap into a separate preview settings
 * object, and the test checks the preview, the controller and the activated tiles.
 */
package yo.widget

import android.view.View
import androidx.fragment.app.FragmentActivity
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R
import yo.widget.WidgetSettings.ThemeType

@RunWith(RobolectricTestRunner::class)
class ThemePickerControllerTest {
    /** A predefined theme sets the preview's colours and icon set; picking an icon set then turns the theme custom. */
    @Test
    fun themeTilesAndIconSets() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(android.R.style.Theme_Material_Light)
        activity.setContentView(R.layout.widget_configuration_layout)
        val preview = WidgetSettings()
        val controller = ThemePickerController(activity)
        // The saved settings are dark while the preview starts with defaults, so the first check
        // shows that initViews takes the current theme from the saved settings.
        controller.setWidgetInfos(WidgetSettings().apply { theme = ThemeType.THEME_DARK })
        controller.setPreviewWidgetInfos(preview)
        controller.initViews()
        assertEquals(ThemeType.THEME_DARK, controller.getCurrentTheme())

        activity.findViewById<View>(R.id.light_theme_item).performClick()
        assertEquals(ThemeType.THEME_LIGHT, preview.theme)
        // The light tile writes into the preview: a background of -1 is opaque white as an ARGB
        // int, at alpha 0.6, with the "color" icon set.
        assertEquals(-1, preview.backgroundColor)
        assertEquals(0.6f, preview.getBackgroundAlpha(), 0f)
        assertEquals("color", controller.resolveIconSet())
        assertTrue(activity.findViewById<View>(R.id.light_theme_item).isActivated)

        // An icon set picked after a predefined theme no longer matches that preset, so the
        // current theme turns custom and the icon set tile is activated.
        activity.findViewById<View>(R.id.color_bright_icon_item).performClick()
        assertEquals(ThemeType.THEME_CUSTOM, controller.getCurrentTheme())
        assertEquals("colorBright", controller.resolveIconSet())
        assertTrue(activity.findViewById<View>(R.id.color_bright_icon_item).isActivated)
    }
}
