package app.devtools

import android.os.Looper
import app.navigation.MainScreenStart
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import yo.activity.StartTest

/** The HUD's alert button (the home's alert, the sample's): a click whose alert report is gone before its action runs opens nothing. */
class WarningButtonStartTest : MainScreenStart() {
    @Test
    fun aClickWhoseReportIsGoneOpensNothing() {
        val main = fragment(startMainScreen())
        val button = { onGl(main) { StartTest.all(main.win.glView.screen).filterIsInstance<WarningButton>().firstOrNull { it.isVisible } } }
        StartTest.runUntil { button() != null }
        val alert = button()!!
        // the click posts its action to the clock thread (the main one, this test's); the report goes before it runs
        onGl(main) { alert.onClick() }
        ReflectionHelpers.setField(alert.getModel().forecastState, "alertReport", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }
}
