package grandpa

import android.view.View
import app.village.VillageLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The Village picked on the main screen: its arena's grandpa is on the stage on his wander (the village's scene
 * runner), which plays a scene of his through: the balalaika on the bench, up, the walk home and in through the door;
 * then the well scene, which draws water from the arena's well.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class GrandpaStartTest {
    @Test
    fun grandpasWanderPlaysAScene() {
        StartTest.log()
        StartTest.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartTest.runUntil { activity.findViewById<View>(yo.app.R.id.main_content) != null }
        val main = activity.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as app.navigation.MainFragment
        val surface = { runCatching { (main.win.getPreloadTask() as app.startup.MainPreloadTask).glSurfaceView }.getOrNull() }
        StartTest.runUntil { surface() != null }
        val view = surface()!!
        StartTest.runGlThread(view, view.renderer, 480, 800)
        fun onStage(): Set<Class<*>> = runCatching { StartTest.all(view.renderer.stage).filter { it.isWorldVisible }.map<DisplayObject, Class<*>> { it.javaClass }.toSet() }.getOrDefault(emptySet())
        StartTest.runUntil { main.win.isStarted() && app.timeline.TimeBar::class.java in onStage() && app.waitscreen.WaitScreen::class.java !in onStage() }
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible && it.getInfo()?.id == "com.yowindow.village2" }?.arena2 }.getOrNull() }
        StartTest.runUntil { runCatching { arena()?.grandpa?.let { it.isLoaded && it.isWorldVisible && it.script is GrandpaWander } }.getOrNull() == true }
        val grandpa = checkNotNull(arena()).grandpa
        // his wander runs the scene it picks as a sub-script; handed the bench scene, it plays it on the stage
        val wander = GrandpaWander()
        val scene = GrandpaBench(2)
        val ufo = checkNotNull(arena()).ufo
        grandpa.requireStage().renderer.threadController.post {
            // the saucer busy: after a scene his wander can't pick an abduction, it goes on to its next scene's timer
            ufo.goingActivity = "ufoGrandpaAbduction"
            wander.setActor(grandpa)
            scene.setActor(grandpa)
            wander.runScript(scene)
            grandpa.runScript(wander)
        }
        StartTest.runUntil { scene.started }
        repeat(4) { StartTest.runUntil { scene.isFinished() || scene.isFailed() } }
        assertTrue("the bench scene did not play through", scene.isFinished())
        val well = GrandpaWell()
        val wander2 = GrandpaWander()
        grandpa.requireStage().renderer.threadController.post {
            wander2.setActor(grandpa)
            well.setActor(grandpa)
            wander2.runScript(well)
            grandpa.runScript(wander2)
        }
        StartTest.runUntil { well.started }
        repeat(4) { StartTest.runUntil { well.isFinished() || well.isFailed() } }
        assertTrue("the well scene did not play through", well.isFinished())
    }
}
