package yo.wallpaper

import android.app.WallpaperColors
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.event.AndroidSoundManager
import app.indicators.SkinFactory
import app.scene.registry.SceneRegistrar
import app.sound.SoundManager
import app.task2.MomentSession
import app.thunder.LandscapeContext
import app.wallpaper.WallpaperViewController2
import rs.core.thread.ThreadController
import yo.lib.gl.AppGlSurface

/**
 * The live wallpaper. Android runs one [WallpaperEngine] for each wallpaper shown (the home
 * screen's and the picker's preview). An engine draws the landscape with the app's GL surface into
 * the wallpaper's surface, preloads it with [WallpaperPreloadTask] and leaves the rest to its
 * [WallpaperController].
 */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    inner class WallpaperEngine : Engine() {
        private val preloadTask = WallpaperPreloadTask(this)

        /** The app's GL surface, drawing into this engine's surface. */
        @JvmField
        val glView: AppGlSurface = EngineGlSurface()
        val surfaceView get() = glView
        /** The engine's moment and location selection, made on the GL thread ([setupStage]), whose thread its callbacks take. */
        lateinit var glModel: MomentSession
            private set
        val soundManager: SoundManager = AndroidSoundManager(this@Wallpaper, "sounds")
        /** The landscapes' context, the native landscapes registered in it (as in the main window's and the preview's). */
        lateinit var landscapeContext: LandscapeContext
            private set
        val view = WallpaperViewController2(this, glView.renderer)
        val viewController get() = view
        val controller = WallpaperController(this)

        /** The GL thread; there once the surface is created (the renderer's isPreloadAllowed). */
        val threadController: ThreadController get() = glView.threadController

        /** Not visible. */
        var isPaused = true
            private set
        var destroyed = false
            private set

        /** The home screen's horizontal scroll position, 0 (first page) to 1 (last). */
        var offset = 0f
            private set
        private var colors: WallpaperColors? = null
        private var started = false

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            preloadTask.start()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            glView.surfaceCreated(holder)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            glView.surfaceChanged(holder, format, width, height)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            glView.surfaceDestroyed(holder)
            super.onSurfaceDestroyed(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            isPaused = !visible
            if (visible) glView.onResume() else glView.onPause()
            if (started) threadController.post { if (!destroyed) view.screen.setLandscapeActive(visible) }
            controller.onVisibilityChanged()
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            offset = xOffset
            if (started) threadController.post { if (!destroyed) view.screen.landscapeController.setOffset(xOffset) }
        }

        fun setColors(c: WallpaperColors?) {
            colors = c
        }

        override fun onComputeColors(): WallpaperColors? = colors

        /** The stage's first content, on the GL thread: the engine's model and landscape context, and the wait screen (hidden until a task shows it). */
        fun setupStage() {
            glModel = MomentSession("wallpaper")
            landscapeContext = LandscapeContext(glView.renderer, glModel.session, soundManager).also { SceneRegistrar.registerScenes(it) }
            view.showWaitScreen()
        }

        fun attachSurface() {
        }

        fun unregisterListeners() {
        }

        /** The preload is done (GL thread): the screen shows its landscape and the controller takes over. */
        fun startWallpaper() {
            // the stage's skins, drawn from the UI atlas that the preload has set (as the main window's preload does)
            view.stage.buffers.rootControl = SkinFactory(view.stage.buffers)
            view.startScreen(checkNotNull(preloadTask.landscape))
            view.screen.setPreview(isPreview)
            view.screen.setLandscapeActive(!isPaused)
            started = true
            controller.createBackgroundUpdater()
            controller.onGlAfterPreload()
        }

        override fun onDestroy() {
            destroyed = true
            preloadTask.cancel()
            controller.dispose()
            view.dispose()
            if (this::landscapeContext.isInitialized) landscapeContext.dispose()
            if (this::glModel.isInitialized) glModel.dispose()
            glView.dispose()
            super.onDestroy()
        }

        /** The app's GL surface, taking this engine's surface instead of a window's. */
        private inner class EngineGlSurface : AppGlSurface(this@Wallpaper) {
            override fun getHolder(): SurfaceHolder = surfaceHolder

            override fun doGlSurfaceCreated() {
                preloadTask.onGLSurfaceCreated()
            }
        }
    }
}
