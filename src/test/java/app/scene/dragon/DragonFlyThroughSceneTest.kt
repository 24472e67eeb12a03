/*
 * Draws 20000 animation names and checks that only fire, fly_1 and fly_2 occur, with fire at about
 * a tenth and fly_2 at about 0.27 of all draws.
 */
package app.scene.dragon

import org.junit.Assert.assertEquals
import org.junit.Test

class DragonFlyThroughSceneTest {
    @Test
    fun theDragonBreathesFireOneFlightStepInTenAndFlapsHardOneInFourOfTheRest() {
        val chooser = DragonFlyThroughScene.FlyAnimationChooser()
        val counts = List(20000) { chooser.getAnimationName() }.groupingBy { it }.eachCount()
        assertEquals(setOf("fire", "fly_1", "fly_2"), counts.keys)
        assertEquals(0.1, counts.getValue("fire") / 20000.0, 0.015)
        assertEquals(0.27, counts.getValue("fly_2") / 20000.0, 0.015)
    }
}
