package app.navigation

import app.landscape4.BaseScreen
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication

/**
 * A surprise picked in the menu (Surprises) reaches the parts of the landscape shown as a command by its id, as the
 * Ocean's life part takes "titanic" and "yellowSubmarine" (OceanLifePart.handleCommand).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class SurpriseStartTest {
    @Test
    fun aSurpriseReachesTheLandscapesParts() {
        StartTest.log()
        val (main, _) = StartTest.startMainScreen()
        // a part in the view of the landscape shown that notes the commands it is handed
        val commands = CopyOnWriteArrayList<String?>()
        val part = object : BaseScreen() {
            override fun handleCommand(command: String?): Boolean = commands.add(command)
        }
        MainScreenStart.onGl(main) { main.win.glView.screen.landscapeNest.landscape.getView().addChild2(part) }
        // what the surprise menu's item runs (SurpriseMenu.onSurpriseChosen)
        main.win.startSurprise("titanic")
        StartTest.runUntil { commands.isNotEmpty() }
        assertEquals(listOf("titanic"), commands)
    }
}
