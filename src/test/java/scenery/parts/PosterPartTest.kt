/*
 * Checks PosterPart while an ad is playing. The poster subtree holds a container with a 100 by 50
 * stub, and a 40 by 25 sprite named Poster6 sits on the landscape. After init and attach, Poster6
 * takes the stub's place in the container, scaled to cover it and centred, and the container is
 * clipped to the stub's size.
 */
package scenery.parts

import app.landscape4.LandscapeView2
import app.thunder.testContext
import app.util.AdsState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite

@RunWith(RobolectricTestRunner::class)
class PosterPartTest {
    @Test
    fun theAdsPosterCoversTheStubAndIsClippedToIt() {
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        val stub = TextureSprite(null).apply { name = "stub"; setSize(100f, 50f) }
        val container = DisplayObjectContainer().apply { name = "container"; addChild(stub) }
        landscape.addChild(DisplayObjectContainer().apply {
            name = "poster"
            addChild(container)
            addChild(DisplayObjectContainer().apply { name = "body" })
        })
        val poster6 = TextureSprite(null).apply { name = "Poster6"; setSize(40f, 25f) }
        landscape.addChild(poster6)
        landscape.rootPart.addChild(PosterPart("poster"))
        // The ad flag is global, so it is reset in finally even if init or attach throws.
        AdsState.adPlaying = true
        try {
            landscape.rootPart.init()
            landscape.rootPart.attach()
        } finally {
            AdsState.adPlaying = false
        }

        // Height alone gives 2, too narrow for the stub, so the width's 2.5 wins.
        assertEquals(2.5f, poster6.scaleX, 0.001f)
        // At scale 2.5, Poster6 is 62.5 high, 12.5 more than the stub's 50. A y of -6.25, half
        // that overhang, centres it vertically.
        assertEquals(-6.25f, poster6.y, 0.001f)
        assertSame(poster6, container.getChildAt(0))
        assertNull(stub.parent)
        assertEquals(100f, container.clipRect!!.width, 0f)
        assertEquals(50f, container.clipRect!!.height, 0f)
    }
}
