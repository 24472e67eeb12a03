/*
 * Recomputes the wallpaper screen layout on each validation; nothing is done until a landscape is
 * attached. It stacks an optional inspector background under a top margin, centers the landscape
 * panel and selection indicator, and sizes the status-bar top cover. It also handles the mirror
 * strip below the horizon for the shift option, the bottom cover, dark glass and the debug nano
 * monitor. Finally it flushes the main-thread queue and requests a GL render.
 */
package app.wallpaper

import app.alarm.WallpaperOptions
import app.color.ColorVectors
import app.provider.DisplayDensity
import kotlin.math.floor
import kotlin.math.min
import rs.core.severe
import rs.core.thread.ThreadManager
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper

class WallpaperViewController(engine: Wallpaper.WallpaperEngine) : LandscapeScreen(engine) {
    private lateinit var inspectorController: InspectorBackgroundController

    override fun createInspectorController() {
        inspectorController = InspectorBackgroundController(engine.glModel)
    }

    private fun computeTopInset(): Int {
        // One density-scaled pixel in portrait, zero otherwise.
        var topInset = (1 * DisplayDensity.getDensity()).toInt()
        if (!requireStage().isPortrait) {
            topInset = 0
        }
        return topInset
    }

    override fun onValidate() {
        if (!isLandscapeAttached()) {
            return
        }
        val stage = engine.view.stage
        val pixelScale = stage.buffers.density
        val margin = 2.5f * pixelScale
        // At density 2: margin 5, y = 5 + 112.5 = 117.5, floored to 117 when placing the
        // background.
        var y = margin + 45 * 1.25f * pixelScale
        val isVisible = WallpaperOptions.inspectorOptions.isVisible
        var background = inspectorController.getBackground()
        // The background is created and added to the hud only on the first visible pass; later
        // passes just hide it.
        if (isVisible && background == null) {
            background = inspectorController.createBackground()
            hud.addChild(background)
        }
        background?.isVisible = isVisible
        if (isVisible) {
            checkNotNull(background)
            background.validate()
            background.x = margin
            background.y = floor(y.toDouble()).toFloat()
            background.width = width - 2 * margin
            y += background.height + margin
        }
        val p = landscapePanel
        p.x = (width / 2 - p.width / 2).toInt().toFloat()
        p.y = y
        val selection = selectionIndicator
        if (selection.isVisible) {
            selection.validate()
            selection.x = floor((width / 2 - selection.width / 2).toDouble()).toFloat()
            selection.y = floor((height / 2 - selection.height / 2).toDouble()).toFloat()
        }
        val stageWidth = stage.getWidth()
        val stageHeight = stage.getHeight()
        // A zero-sized stage is logged and the rest of the layout (covers, mirror, dark glass,
        // monitor, render) is skipped.
        if (stageWidth == 0 || stageHeight == 0) {
            severe("WallpaperViewController.doLayout(), stage.width=$stageWidth, stage.height=$stageHeight")
            return
        }
        val visibleTopCover = WallpaperOptions.isDarkStatusBarBackground && !WallpaperOptions.isDarkGlass
        val topCover = getTopCover()
        DisplayUtil.nestChild(this, topCover, visibleTopCover)
        if (visibleTopCover) {
            ColorVectors.setBackColor(topCover.requestColorTransform(), 0, 1f)
            topCover.applyColorTransform()
            topCover.setSize(stageWidth, (82 * pixelScale).toInt())
        }
        val landscapeModel = landscape
        val visibleShift =
            (WallpaperOptions.shiftOptions.isEnabled && requireStage().isPortrait && !isStaticLandscape(
                landscapeModel
            ))
        val landscapeController = engine.view.screen.landscapeController
        val landscapeView = landscapeController.nest

        // Reset on every pass, so it stays 0 unless shift or the ocean case applies.
        maxOffset = 0
        landscapeView.setSize(stageWidth.toFloat(), stageHeight.toFloat())
        DisplayUtil.nestChild(container, mirror, visibleShift)
        if (landscapeModel.scene.isVisible()) {
            val horizonY = landscapeView.landscape.horizonY
            val landscapeInfo = landscapeModel.requireInfo()
            if (visibleShift) {
                maxOffset = computeTopInset()
                val topInsetTmp = maxOffset
                    // The shift is capped at the space below the horizon. For example, height 800,
                    // horizon 790 and inset 2 give min(10, 2) = 2.
                    if (landscapeInfo.id == "com.yowindow.village2") {
                    maxOffset = min((landscapeView.height - horizonY).toInt(), topInsetTmp)
                }
            }
            if (landscapeInfo.id == "com.yowindow.ocean") {
                // Applies whether or not shift is on. The result is negative when the horizon lies
                // above the view's bottom.
                maxOffset = (horizonY - landscapeView.height).toInt()
            }
            // The landscape is clipped to the area above the horizon. The mirror then fills a
            // maxOffset-high strip starting at the horizon.
            landscapeView.clipRect = Rectangle(0f, 0f, landscapeView.width, horizonY.toFloat())
            mirror.isVisible = visibleShift
            if (visibleShift) {
                mirror.x = 0f
                mirror.y = horizonY.toFloat()
                mirror.setSize(width, maxOffset.toFloat())
                mirror.setOffset(landscapeView.height - maxOffset)
            }
        }

        val bottomCover = bottomCover
        // The bottom cover drops by maxOffset plus 50 scaled pixels, and the panel is moved up by
        // the same maxOffset.
        bottomCover.y = maxOffset + pixelScale * 50
        setPanelOffset(-maxOffset.toFloat())

        // Dark glass is never shown in preview.
        val darkGlassVisible = WallpaperOptions.isDarkGlass && !isPreview
        if (darkGlassVisible) {
            val darkGlass = getDarkGlass()
            darkGlass.setSize(stageWidth.toFloat(), stageHeight.toFloat())
            updateDarkGlass(darkGlass)
        }
        DisplayUtil.nestChild(this, darkGlass, darkGlassVisible)

        val IS_NANO_MONITOR_VISIBLE = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        if (IS_NANO_MONITOR_VISIBLE && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = IS_NANO_MONITOR_VISIBLE
        if (IS_NANO_MONITOR_VISIBLE) {
            nanoMonitor.validate()
            nanoMonitor.x = 0f
            nanoMonitor.y = (stageHeight / 2).toFloat()
        }
        // The queued main-thread work is flushed so the layout changes are applied before the
        // frame is rendered.
        ThreadManager.getMainThread().queue.flush()
        engine.glView.requestRender()
    }
}
