package app.knitting

import app.village.VillageLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.util.concurrent.CompletableFuture

/**
 * The Village picked on the main screen: grandpa carries the dog along on his stick (StickPlayBehavior's forced release,
 * `attachActor(dog, -106)`) as he moves, and lets it go as the pairing ends (ActorPairController: `isAttached`, then
 * `detachFromHost`).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class StickPlayStartTest {
    @Test
    fun grandpaCarriesTheDogAlongUntilItIsLetGo() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.village2")
        val arena = { runCatching { (main.win.glView.screen.landscapeNest.landscape as? VillageLandscape)?.takeIf { it.isWorldVisible && it.getInfo()?.id == "com.yowindow.village2" }?.arena2 }.getOrNull() }
        StartTest.runUntil { runCatching { arena()!!.let { it.grandpa.isLoaded && it.dog.isLoaded && it.grandpa.isWorldVisible } }.getOrDefault(false) }
        val grandpa = checkNotNull(arena()).grandpa
        val dog = checkNotNull(arena()).dog
        /** Runs [step] on the GL thread, then lets a few frames pass; its answer. */
        fun <T> gl(step: () -> T): T {
            val answer = CompletableFuture<T>()
            view.queueEvent { answer.complete(step()) }
            val result = answer.get()
            val until = System.currentTimeMillis() + 300
            StartTest.runUntil { System.currentTimeMillis() > until }
            return result
        }
        // both stand still on scripts of their own (nothing else moves them), and grandpa takes the dog on his stick
        gl {
            grandpa.runScript(object : script2.Script() {})
            dog.runScript(object : script2.Script() {})
            grandpa.attachActor(dog, -106f)
        }
        val offset = gl { -106f * grandpa.scale * Math.signum(grandpa.scaleX) }
        assertTrue(gl { dog.isAttached() })
        assertEquals(gl { grandpa.worldX } + offset, gl { dog.worldX }, 0.01f)
        // grandpa moves: the dog comes along at the offset
        gl { grandpa.worldX += 150f }
        assertEquals(gl { grandpa.worldX } + offset, gl { dog.worldX }, 0.01f)
        // the pairing ends: the dog is let go and stays where it is as grandpa moves on
        gl { if (dog.isAttached()) dog.detachFromHost() }
        assertFalse(gl { dog.isAttached() })
        val left = gl { dog.worldX }
        gl { grandpa.worldX += 150f }
        assertEquals(left, gl { dog.worldX }, 0.01f)
    }
}
