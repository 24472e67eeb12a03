/*
 * Checks that HorseBase gives the blend time of the first rule that matches a pair of animation
 * names, and NaN when no rule matches.
 */
package app.scene2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HorseBaseTest {
    @Test
    fun theFirstMatchingGaitPairGivesTheBlendTime() {
        val script = object : HorseBase() {}
        assertEquals(0.2f, script.getTransitionTime("walk/default", "walk/turn"), 0f)
        // The grass-pinching idle blends slowly both ways, ahead of the walk-to-tracks rule.
        assertEquals(0.8f, script.getTransitionTime("walk/default", "pasture/default_head_pinching_grass"), 0f)
        assertEquals(0.8f, script.getTransitionTime("pasture/default_head_pinching_grass", "walk/default"), 0f)
        assertEquals(0.25f, script.getTransitionTime("walk/default", "tracks/kicks"), 0f)
        assertEquals(0.35f, script.getTransitionTime("run/default", "walk/turn"), 0f)
        // No rule covers walk to run, so the lookup gives NaN rather than a time; isNaN is needed
        // because NaN never equals itself.
        assertTrue(script.getTransitionTime("walk/default", "run/default").isNaN())
    }
}
