/*
 * Owns the wallpaper's GL renderer and the screen on its stage. startScreen picks
 * WallpaperViewController or DefaultLandscapeScreen by a feature flag, puts it at index 0, hands
 * it the landscape and keeps it the stage's size through the sizeChanged listener. showWaitScreen
 * adds a hidden wait screen above it. dispose closes the popup and wait screen only while the
 * renderer is started, then the screen and listener if startScreen ran, and the renderer last.
 */
package app.wallpaper

import config.FeatureFlags as ScreenFeatures
import app.landscape4.LandscapeView2
import app.render2.GlRenderer
import app.waitscreen.ShotSession
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.Stage
import yo.wallpaper.Wallpaper

class WallpaperViewController2(
    @JvmField val engine: Wallpaper.WallpaperEngine,
    @JvmField val renderer: GlRenderer
) {
    lateinit var screen: LandscapeScreen
    lateinit var waitScreenController: ShotSession

    private var screenAdded: Boolean = false
    private val stageListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateScreenSize()
        }
    }

    /**
     * Resizes the screen to the stage and lays it out at once.
     */
    private fun updateScreenSize() {
        val stage = checkNotNull(this.stage)
        this.screen.setSize(stage.getWidth().toFloat(), stage.getHeight().toFloat())
        this.screen.validate()
    }

    val stage: Stage
        get() = renderer.stage
    val glRenderer get() = renderer

    fun dispose() {
        if (renderer.isStarted()) {
            val popup = this.stage.buffers.getPopup()
            if (popup != null) popup.close()
            waitScreenController.dispose()
        }
        if (this.screenAdded) {
            this.screen.dispose()
            this.stage.sizeChanged.removeListener(this.stageListener)
        }
        this.renderer.dispose()
    }

    fun startScreen(landscape: LandscapeView2) {
        this.screenAdded = true
        val stage = this.stage
        screen = if (ScreenFeatures.useCalveDor())
            WallpaperViewController(engine)
        else
            DefaultLandscapeScreen(engine)

        // Added before setLandscape, which needs the screen's stage.
        stage.addChildAt(screen, 0)
        this.screen.setLandscape(landscape)
        this.updateScreenSize()
        stage.sizeChanged.addListener(this.stageListener)
    }

    fun showWaitScreen() {
        val controller = ShotSession(renderer)
        controller.name = "Wallpaper"
        // On the stage, as the main window's preload puts its own (its hide reads the stage), above the screen that
        // startScreen puts at index 0, and hidden until a task shows it, so the landscape shows otherwise.
        stage.addChild(controller.waitScreen)
        controller.waitScreen.isVisible = false
        this.waitScreenController = controller
    }
}
