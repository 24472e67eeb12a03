package app.village

import app.landscape4.LandscapeHolder
import app.navigation.MainFragment
import app.navigation.MainScreenController
import app.server.LocalServerStart
import app.thunder.LandscapeContextDelta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.core.event.DeltaEvent
import rs.core.event.Event
import yo.activity.StartTest
import yo.lib.mp.model.YoModel

/** The main screen started on the Classic Village, its grandpa loaded: the window, and the Village it shows. */
private fun startOnTheClassic(): Pair<MainScreenController, () -> VillageLandscape?> {
    val activity = LocalServerStart.startTheMainScreen()
    val main = { activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as MainFragment }
    StartTest.runGlThreadIn(activity) { main().win }
    val win = main().win
    val shown = { runCatching { win.glView.screen.landscapeNest.landscape as? VillageLandscape }.getOrNull() }
    StartTest.runUntil { win.isStarted() && runCatching { shown()!!.arena2.grandpa.isLoaded }.getOrNull() == true }
    return win to shown
}

/**
 * The Classic left for the Village, its grandpa (never disposed) busy: his page turn on the bench (GrandpaBench's 1.2 s
 * delayed sound), begun as the Village's preload ends, and his duck swim's splash (GrandpaDuckSwimmingScene.onStart's load,
 * put on the arena's layer once loaded), loaded as the switch ends, come after the Classic's arena has gone: neither
 * touches the gone arena and the GL thread runs on.
 */
class VillageSwitchStartTest : LocalServerStart() {
    @Test
    fun theGoneVillagesGrandpaLeavesItsArenaAlone() {
        val (win, shown) = startOnTheClassic()
        val grandpa = shown()!!.arena2.grandpa
        val splash = grandpa.wellController
        YoModel.landscapeManager.selectLandscape(checkNotNull(win.getWindowModel().model.locationId), "com.yowindow.village2")
        var hooked = false
        var due = 0L
        StartTest.runUntil {
            win.glThreadController.post {
                val open = win.getOpenLandscapeTask()
                val preload = (open?.children?.firstOrNull() as? LandscapeHolder)?.children?.getOrNull(1)
                if (!hooked && preload != null && !preload.isFinished) {
                    hooked = true
                    preload.onFinishSignal.add { grandpa.sound.playPathDelayed(1200L, "leaf_through1.ogg", false, 1f); due = System.currentTimeMillis() + 1200 }
                    open.onFinishSignal.add { splash.loadAsync { splash.addToLayer() } }
                }
            }
            hooked
        }
        StartTest.runUntil { due != 0L && System.currentTimeMillis() > due + 500 && splash.isLoaded }
        var ran = false
        win.glThreadController.post { ran = true }
        StartTest.runUntil { ran }
        println("switch: ${shown()?.requireInfo()?.id} shown, the Classic's arena disposed ${grandpa.arena.isDisposed}, the splash loaded ${splash.isLoaded}")
        assertTrue("the GL thread ran on", ran)
    }
}

/** The Classic left for the Village: the gone Classic's seasonal actions no longer follow the context's changes. */
class VillageDisposeStartTest : LocalServerStart() {
    @Test
    fun theGoneVillagesActionsStopListening() {
        val (win, shown) = startOnTheClassic()
        val classic = shown()!!
        val actions = VillageLandscape::class.java.getDeclaredField("actionProvider").apply { isAccessible = true }.get(classic) as SeasonalActionManager
        YoModel.landscapeManager.selectLandscape(checkNotNull(win.getWindowModel().model.locationId), "com.yowindow.village2")
        StartTest.runUntil { classic.isDisposed }
        var ran = false
        win.glThreadController.post {
            actions.currentSeasonId = "none"
            runCatching { classic.context.onChange.dispatch(DeltaEvent(Event.defaultType(), LandscapeContextDelta().also { it.seasonChanged = true })) }
            ran = true
        }
        StartTest.runUntil { ran }
        assertEquals("none", actions.currentSeasonId)
    }
}
