/*
 * Checks how LandscapeView2's rootPart wires child parts into the landscape's display tree. After
 * addChild, init and attach, a child is attached, and its displayObject can be found by name from
 * both the landscape and the root part. A part with preloading disabled must still be attached
 * after being hidden and shown again.
 */
package landscape

import app.landscape4.BaseScreen
import app.landscape4.LandscapeView2
import app.thunder.testContext
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootPartTest {
    @Test
    fun rootAttachesItsChildrenIntoTheLandscape() {
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        val trees = BaseScreen("trees")
        landscape.rootPart.addChild(trees)
        landscape.rootPart.init()
        landscape.rootPart.attach()
        assertTrue(trees.attached)
        val dob = landscape.getChildByNameOrNull("trees")
        assertSame(dob, trees.displayObject)
        assertSame(dob, landscape.rootPart.findChild("trees"))
    }

    @Test
    fun aPartWithoutPreloadComesBackWhenShownAgain() {
        val landscape = object : LandscapeView2() {
            override fun doInit() {}
        }
        landscape.context = testContext()
        val trees = object : BaseScreen("trees") {
            init {
                setPreloadDisabled(true)
            }
        }
        landscape.rootPart.addChild(trees)
        landscape.rootPart.init()
        landscape.rootPart.attach()
        // The part must end attached after a hide followed by a show, even though it cannot
        // preload.
        trees.setVisible2(false)
        trees.setVisible2(true)
        assertTrue(trees.attached)
    }
}
