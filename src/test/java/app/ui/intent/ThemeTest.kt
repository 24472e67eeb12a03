package app.ui.intent

import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun appThemeAppliesToAnActivity() {
        // AppCompatActivity refuses to start under a theme that is not an AppCompat one.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val accent = ContextCompat.getColor(activity, R.color.accent)
        val value = TypedValue()
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)
        assertEquals(accent, value.data)
        // The settings hosts set their toolbar as the action bar, which a window action bar forbids.
        activity.setContentView(R.layout.settings_host_layout)
        activity.setSupportActionBar(activity.findViewById(R.id.toolbar))
        assertNotNull(activity.supportActionBar)
        val scheme = activity.obtainStyledAttrs(R.style.AppBaseTheme, intArrayOf(android.R.attr.colorAccent))
        assertEquals(accent, scheme.accent)
    }

    @Test
    fun aColourTheStyleLacksLeavesTheOthersRead() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // the theme gives no plain text colour, only the accent
        val scheme = activity.obtainStyledAttrs(R.style.AppBaseTheme, intArrayOf(android.R.attr.textColor, android.R.attr.colorAccent))
        assertEquals(ContextCompat.getColor(activity, R.color.accent), scheme.accent)
    }
}
