/*
 * Checks how BalloonSkin lays out its arrow and body children on validate. The body takes the
 * skin's full size and the arrow sits at the given arrow x. The align decides which edge of the
 * body the arrow sits on and whether it is flipped.
 */
package rs.lib.mp.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2

@RunWith(RobolectricTestRunner::class)
class BalloonSkinTest {
    @Test
    fun theBodyFillsTheSkinAndTheArrowPointsFromTheSideFacingTheTarget() {
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable: Boolean get() = false
        }
        val stage = object : Stage(renderer) {}
        val arrow = ColorRectangle()
        val body = ColorRectangle()
        val skin = BalloonSkin(arrow, body)
        stage.addChild(skin)
        skin.setSize(100f, 40f)
        skin.setArrowX(30f)
        skin.setAlign(Tooltip.TOP)
        // The layout is read only after validate, and validate is called again after each change
        // of align.
        skin.validate()
        assertEquals(100f, body.width)
        assertEquals(40f, body.height)
        assertEquals(30f, arrow.x)
        assertEquals(40f, arrow.y) // under the body, pointing down at the target
        skin.setAlign(Tooltip.BOTTOM)
        skin.validate()
        // Bottom align moves the arrow to y 0, the body's top edge, and flips it vertically with a
        // y scale of -1.
        assertEquals(0f, arrow.y)
        assertEquals(-1f, arrow.scaleY) // turned over, pointing up
    }
}
