package yo.radar

import app.devtools.WarningButton
import app.navigation.MainScreenStart
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.pixi.DisplayObjectContainer
import org.robolectric.util.ReflectionHelpers
import yo.activity.StartTest

/**
 * The HUD's radar button, shown once the remote config's radar flags are on (`foreca_radar_enabled`,
 * `show_radar_button`): a tap at its centre opens the radar. The home's alert (the sample's) lays the HUD out again as
 * it comes, its button showing beside the radar button, so the tap finds the radar button where it is drawn.
 */
class RadarButtonStartTest : MainScreenStart() {
    @Test
    fun aTapOnTheHudsRadarButtonOpensTheRadar() {
        val activity = startMainScreen {
            // the remote config's values (its stand-in keeps the defaults the app sets)
            val values = ReflectionHelpers.getField<HashMap<String, String>>(FirebaseRemoteConfig.getInstance(), "defaults")
            values["foreca_radar_enabled"] = "true"
            values["show_radar_button"] = "true"
        }
        val main = fragment(activity)
        StartTest.runUntil { onGl(main) { runCatching { main.win.glView.screen.radarButton }.isSuccess } }
        val button = main.win.glView.screen.radarButton
        // the alert button beside it (the home's alert, the sample's), once the alert has come
        val alert = { (button.parent!!.parent as DisplayObjectContainer).children.filterIsInstance<WarningButton>().any { it.isVisible } }
        StartTest.runUntil { onGl(main) { button.isWorldVisible && alert() } }
        tap(main, button)
        assertEquals(RadarActivity::class.java.name, started()?.component?.className)
    }
}
