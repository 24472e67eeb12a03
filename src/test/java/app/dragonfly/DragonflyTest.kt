/*
 * Checks that a new Dragonfly starts with the black skin. Over 16000 calls to setRandomColor, all
 * five skins should appear, with black near 0.7/1.6 of the draws and yellow near 0.1/1.6.
 */
package app.dragonfly

import app.landscape4.LandscapeView
import app.thunder.testContext
import app.village.VillageLandscape
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

@RunWith(RobolectricTestRunner::class)
class DragonflyTest {
    @Test
    fun aDragonflyIsBlackUntilColouredThenBlackMostOftenAndYellowRarest() {
        // The village gets a context and links its arena2 back to itself before setView is called.
        val village = VillageLandscape().also { it.context = testContext(); it.arena2.landscape = it }
        village.setView(LandscapeView(village, LandscapeViewInfo(LandscapeInfo("village"))))
        val dragonfly = Dragonfly(DragonflyPart().also { it.landscape = village })
        assertEquals("black", dragonfly.skinName)
        val counts = List(16000) { dragonfly.setRandomColor(); dragonfly.skinName }.groupingBy { it }.eachCount()
        assertEquals(setOf("black", "blue", "green", "red", "yellow"), counts.keys)
        // 0.7 / 1.6 = 0.4375, or about 7000 of the 16000 draws. The tolerance of 0.02 allows about
        // 320 draws either way.
        assertEquals(0.7 / 1.6, counts.getValue("black") / 16000.0, 0.02)
        // 0.1 / 1.6 = 0.0625, or about 1000 draws, give or take 160.
        assertEquals(0.1 / 1.6, counts.getValue("yellow") / 16000.0, 0.01)
    }
}
