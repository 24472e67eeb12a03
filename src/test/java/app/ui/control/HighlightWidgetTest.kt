/*
 * Checks that a highlight started on a widget before it has a stage still starts pulsing once the
 * widget is added to one, dimming the body below half opacity.
 */
package app.ui.control

import app.util.AppContextHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2

@RunWith(RobolectricTestRunner::class)
class HighlightWidgetTest {
    @Test
    fun aHighlightStartedOffStagePulsesOnceOnStage() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // The renderer stub skips initialization and reports itself not renderable, with a texture
        // manager built over itself, so a stage can be made in a unit test.
        val renderer = object : Stage2("test") {
            override fun createTextureManager() = MpTextureManager(this)
            override fun initialize() {}
            override val isRenderable: Boolean get() = false
        }
        val stage = object : Stage(renderer) {}
        val body = DisplayObjectContainer()
        val widget = HighlightWidget(body)
        // The highlight starts while the widget has no stage.
        widget.startHighlight()
        stage.addChild(widget)
        // the pulse starts at its faintest
        assertTrue(body.alpha < 0.5f)
        widget.dispose()
    }
}
