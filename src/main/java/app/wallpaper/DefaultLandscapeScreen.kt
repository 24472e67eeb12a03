/*
 * Lays out the wallpaper's landscape screen on each validation: an optional inspector at top
 * right, the landscape panel centred below it, the selection indicator centred, then status-bar
 * cover, mirror, ground clipping, dark glass and debug monitor. WallpaperOptions and DebugOptions
 * are read on every pass, so an option change shows only after the next validation. The mirror
 * depth in maxOffset feeds both the landscape's bottom margin and the container's panel offset.
 */
package app.wallpaper

import app.alarm.WallpaperOptions
import app.color.ColorVectors
import app.provider.DisplayDensity
import logging.Logger
import rs.core.thread.ThreadManager
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper
import kotlin.math.floor
import kotlin.math.min

class DefaultLandscapeScreen(engine: Wallpaper.WallpaperEngine) : LandscapeScreen(engine) {
    /**
     * Zero in preview; otherwise density times 0.75 truncated, e.g. density 3 gives 2 (2.25
     * becomes 2).
     */
    private fun computeMaxOffset(): Int {
        val i = (DisplayDensity.getDensity() * 0.75f).toInt()
        return if (isPreview) 0 else i
    }

    private lateinit var inspectorController: InspectorController

    /**
     * Called once from the base class's setLandscape, built on the engine's glModel.
     */
    override fun createInspectorController() {
        inspectorController = InspectorController(engine.glModel)
    }

    /**
     * Does nothing until setLandscape has run. Until the local width and height are declared
     * below, width and height mean this screen's own size; after that they are the stage's.
     */
    override fun onValidate() {
        if (!isLandscapeAttached()) return
        val stage = engine.viewController.stage
        val uiManager = stage.buffers
        val density = uiManager.density

        // Layout units scale with density: at density 2, y starts at 180, the right margin x is 20
        // and the gap dy is 5.
        var y = (90 * density).toFloat()
        val x = 10 * density
        val dy = 2.5f * density

        val isInspectorVisible = WallpaperOptions.inspectorOptions.isVisible
        var inspector = inspectorController.background
        // The inspector is created and added to the hud on its first showing; later passes only
        // hide or show it.
        if (isInspectorVisible && inspector == null) {
            inspector = inspectorController.createBackground()
            hud.addChild(inspector)
        }
        if (inspector != null) {
            inspector.isVisible = isInspectorVisible
        }
        if (isInspectorVisible) {
            val panel = checkNotNull(inspector)
            panel.validate()
            // Right-aligned with margin x, e.g. width 1080, margin 20 and panel width 400 give x =
            // 660; y then moves below it by its height plus dy.
            panel.x = floor((width - x - panel.width).toDouble()).toFloat()
            panel.y = floor(y.toDouble()).toFloat()
            y += panel.height + dy
        }
        var panel = landscapePanel
        panel.validate()
        // Centred horizontally and truncated by toInt, placed under the inspector when one is
        // shown.
        panel.x = (width / 2.0f - panel.width / 2.0f).toInt().toFloat()
        panel.y = y

        val indicator = selectionIndicator
        if (indicator.isVisible) {
            indicator.validate()
            indicator.x = floor((width / 2.0f - indicator.width / 2.0f).toDouble()).toFloat()
            indicator.y = floor((height / 2.0f - indicator.height / 2.0f).toDouble()).toFloat()
        }

        val viewController = engine.viewController

        val width = stage.getWidth()
        val height = stage.getHeight()
        // A zero-sized stage stops the pass here, after the panels are placed but before covers,
        // clipping and the render request.
        if (width == 0 || height == 0) {
            Logger.warn("WallpaperViewController.doLayout(), stage.width=$width, stage.height=$height")
            return
        }

        // The status-bar cover is used only without dark glass; nestChild gets the same flag, and
        // when used the cover is tinted through its colour transform and sized to the full width.
        val hasDarkStatusBar = WallpaperOptions.isDarkStatusBarBackground && !WallpaperOptions.isDarkGlass
        val topCover = getTopCover()
        DisplayUtil.nestChild(this, topCover, hasDarkStatusBar)
        if (hasDarkStatusBar) {
            val c = topCover.requestColorTransform()
            ColorVectors.setFrontColor(c, 0, 1f)
            topCover.applyColorTransform()
            topCover.setSize(width, (82 * density).toInt())
        }

        val controller = viewController.screen.landscapeController.nest
        controller.setSize(width.toFloat(), height.toFloat())
        val landscape = controller.landscape
        val hasMirror = WallpaperOptions.shiftOptions.isEnabled && !isStaticLandscape(landscape)
        DisplayUtil.nestChild(container, mirror, hasMirror)

        // Ground clipping cuts the landscape at its horizon and places the mirror just below it.
        // Without a mirror, maxOffset is not recomputed here and keeps its earlier value, which is
        // 0 until first set.
        if (landscape.getSettings().clipToGround) {
            val off = controller.landscape.horizonY
            if (hasMirror) {
                maxOffset = computeMaxOffset()
                // For this landscape the mirror depth is also capped to the space between the
                // horizon and the controller's bottom.
                if (landscape.requireInfo().id == "com.yowindow.village2") {
                    maxOffset = min((controller.height - off).toInt(), maxOffset)
                }
            }
            controller.clipRect = Rectangle(0f, 0f, controller.width, off.toFloat())
            mirror.isVisible = hasMirror
            if (hasMirror) {
                mirror.x = 0f
                mirror.y = off.toFloat()
                mirror.setSize(this.width, maxOffset.toFloat())
                mirror.setOffset(controller.height - maxOffset)
            }
        }

        // Bottom margin is maxOffset plus 50 times density, e.g. maxOffset 2 at density 3 gives
        // 152.
        val offset = maxOffset + ((50) * density)
        controller.context.bottomMargin = offset.toInt()
        // Outside preview the container moves up by maxOffset.
        setPanelOffset(if (isPreview) 0f else -maxOffset.toFloat())

        // Dark glass is skipped in preview; its alpha follows the moment state through
        // updateDarkGlass.
        val hasDarkGlass = WallpaperOptions.isDarkGlass && !isPreview
        if (hasDarkGlass) {
            val darkGlass = getDarkGlass()
            darkGlass.setSize(width.toFloat(), height.toFloat())
            updateDarkGlass(darkGlass)
        }
        DisplayUtil.nestChild(container, darkGlass, hasDarkGlass)

        val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        // Added on its first showing only; later passes just toggle visibility.
        if (isNanoMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            monitor.validate()
            monitor.x = 0f
            monitor.y = (height / 2.0f).toInt().toFloat()
        }

        // Throws IllegalStateException if no thread controller exists; the queue is flushed before
        // the render request.
        val threadController = checkNotNull(ThreadManager.getThreadController())
        threadController.getQueue().flush()
        engine.surfaceView.requestRender()
    }
}
