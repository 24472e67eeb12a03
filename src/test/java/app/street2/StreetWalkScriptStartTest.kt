package app.street2

import app.landscape4.BaseScreen
import galvira.StreetLife
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import town.TownLandscape
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.util.concurrent.CompletableFuture

/** A man on the town's street sent off it (as the street's woman leaves): he walks off the street's end and is gone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class StreetWalkScriptStartTest {
    @Test
    fun aManLeavingTheStreetWalksOffItsEndAndIsGone() {
        StartTest.log()
        val (main, view) = StartTest.startMainScreen()
        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.town")
        val town = { runCatching { main.win.glView.screen.landscapeNest.landscape as? TownLandscape }.getOrNull() }
        val men = { town()?.let { StartTest.all(it).filterIsInstance<man.script.Man>().filter { m -> m.isWorldVisible } } ?: emptyList() }
        repeat(6) { StartTest.runUntil { town()?.isWorldVisible == true && men().isNotEmpty() } }
        fun parts(p: BaseScreen): List<BaseScreen> = listOf(p) + p.children.flatMap { parts(it) }
        val life = parts(checkNotNull(town()).rootPart).filterIsInstance<StreetLife>().first()
        fun <T> gl(step: () -> T): T = CompletableFuture<T>().also { f -> view.queueEvent { f.complete(step()) } }.get()
        // a man 20 units short of a street's right end, facing it, runs the leaving walk (held at its target each
        // frame, as a route's street walk is: the stand-in armatures end no walk loop)
        val man = men().first()
        val street = gl { life.menController.randomiseStreet() }
        gl {
            man.toDisposeOnExit = true
            man.direction = 2
            man.worldX = street.maxX - 20f
            man.runScript(StreetWalkScript(man, street).also { it.loopFlag = true })
        }
        StartTest.runUntil { gl { man.isDisposed } }
        assertTrue("the man is at x ${gl { man.worldX }}, the street ends at ${street.maxX}", gl { man.isDisposed })
        assertEquals(street.maxX + man.width / 2, gl { man.worldX }, 0.01f)
    }
}
