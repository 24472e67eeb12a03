/*
 * Connects a landscape to the live wallpaper engine. It forwards the landscape bounds' wallpaper
 * colors to the engine on the main thread and turns the engine's scroll offset into a landscape
 * pan ratio. On attach it subscribes to color changes, pushes the current colors and applies the
 * engine offset; on detach it removes the subscription. Parallax option changes are posted to the
 * nest's thread controller before the offset is recomputed.
 */
package app.wallpaper

import android.app.WallpaperColors
import android.os.Build
import app.sensor.ActorScript
import app.alarm.WallpaperOptions
import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3
import app.landscape4.NestLandscapeController
import app.thunder.LandscapeContext
import app.util.Clock
import app.util.DeferredTask
import rs.core.log
import yo.wallpaper.Wallpaper

class WallpaperController(private val engine: Wallpaper.WallpaperEngine, host: LandscapeView3, context: LandscapeContext)
    : NestLandscapeController(host, context) {
    private var offset = 0f

    private fun applyColors(c: WallpaperColors?) {
        // The WallpaperColors calls need API 27 (O_MR1); on older versions color changes are
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            engine.setColors(c)
            log("wallpaperColors changing...\n$c")
            engine.notifyColorsChanged()
        }
    }

    private fun onLandscapeWallpaperColorsChange(c: WallpaperColors?) {
        // Posted so the engine's color calls run on the main thread.
        Clock.mainThread().post {
            applyColors(c)
        }
    }

    private fun updateOffset() {
        val landscape = nest.landscape
        val landscapeInfo = landscape.requireInfo()
        val density = landscape.getView().getScaleFactor()
        var offset = 0.5f
        val orientationInfo = landscapeInfo.manifest.getOrientationInfo(1)
        if (orientationInfo != null) {
            // Pivot as a fraction of stage width. For example, pivot x 300 × density 2 / stage
            // width 1200 = 0.5.
            offset = orientationInfo.pivot.components[0] * density / landscape.stageWidth
        }

        if (!WallpaperOptions.isDynamic) {
            offset = 0f
        }
        // Scroll offset is applied over the part of the range that is right of the pivot
        val scrolledOffset = offset + (if (!WallpaperOptions.isLock) this.offset else 0f) * (1 - offset)

        // The pan is set only once the landscape has started, but a render is requested either
        // way.
        if (landscape.isStarted()) {
            landscape.getView().setPanRatio(scrolledOffset)
        }

        engine.glView.requestRender()
    }

    fun setOffset(offset: Float) {
        this.offset = offset
        updateOffset()
    }

    override fun attachLandscape(landscape: LandscapeView2) {
        super.attachLandscape(landscape)
        nest.name = "Wallpaper"
    }

    override fun onLandscapeDetached(oldLandscape: LandscapeView2) {
        oldLandscape.getBounds().changes.remove(::onLandscapeWallpaperColorsChange)
    }

    override fun onLandscapeAttached(landscape: LandscapeView2) {
        val c = landscape.getBounds().getColors()
        landscape.getBounds().changes.add(::onLandscapeWallpaperColorsChange)
        Clock.mainThread().post {
            applyColors(c)
        }
        setOffset(engine.offset)
    }

    override fun applyPlayOptions() {
        val enabled = WallpaperOptions.parallaxOptions.isEnabled
        // The option is read now, while the context flag and offset update run later on the nest
        // thread.
        nest.threadController.postTask(object : DeferredTask {
            override fun run() {
                nest.context.isParallaxEnabled = enabled
                updateOffset()
            }
        })
    }

    override fun getLandscapeHolder(): ActorScript = engine.controller.displayState
}
