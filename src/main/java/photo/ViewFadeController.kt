/*
 * Chooses which landscape view this screen shows: a default photo view, or a night photo view that
 * is cross-faded in and out depending on the context's time speed. preloadViews must run first: it
 * builds the default view, builds the night view too when time speed is below 1.5, and adds their
 * preload tasks to the landscape preload. Until defaultView exists, onAttach and onDelta do
 * nothing. updateViews makes the decision on attach, on time or full deltas, and when a preload
 * finishes, then calls fadeTo. fadeTo captures the fading view into a ScreenTextureObject whose
 * sprite alpha FadeTicker steps each frame, and clearFade tears that state down.
 */
package photo

import report.ErrorReporter
import app.geometry.Vec2
import app.landscape4.BaseScreen
import app.landscape4.LandscapeView
import app.thunder.ContextDelta
import app.util.GuideGate
import rs.core.event.ChangeListener
import rs.core.log
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.pixi.ScreenTextureObject
import sky.SkyRenderer
import yo.lib.mp.model.landscape.LandscapeViewInfo

class ViewFadeController : BaseScreen() {
    var defaultView: LandscapeView? = null
        private set

    private var nightView: PhotoLandscapeView? = null
    private var nightViewLoadTask: Task2? = null
    /**
     * Alpha change per millisecond applied by FadeTicker; recomputed on every updateViews call.
     */
    private var nightViewFadeSpeed = 0f

    private var fadingView: LandscapeView? = null
    private var fadeDisplay: ScreenTextureObject? = null
    private var fadeToVisible = false
    /**
     * Not reset by clearFade, so a new fade starts from the alpha the previous one ended at: 1
     * after a fade-in, 0 after a fade-out.
     */
    private var fadeAlpha = 0f
    /**
     * Delay in milliseconds that FadeTicker counts down before it starts changing alpha.
     */
    private var fadeTimeLeft = 0L

    fun preloadViews(landscapePreloadTask: LoadTask) {
        val landscapeView = landscape
        val loadTask = LoadTask()
        loadTask.name = "viewsPreloadTask"
        // Re-evaluates the views only if every grouped preload succeeded and the screen was not
        // disposed in the meantime.
        loadTask.onFinishSignal.once {
            if (loadTask.isSuccess() && !disposed) {
                updateViews()
            }
        }

        val landscapeInfo = landscapeView.getInfo() ?: error("Required value was null.")
        check(landscapeInfo.hasManifest)
        val defaultViewInfo = landscapeInfo.defaultView
        // The default view cannot be built without a manifest; the view count is recorded for the
        // error report before throwing.
        if (!defaultViewInfo.hasManifest) {
            ErrorReporter.put("viewCount", landscapeInfo.views.size)
            error("Manifest missing")
        }
        val view = PhotoLandscapeView(landscapeView, defaultViewInfo)
        view.name = "view.default"
        // Water is enabled only when context.mode equals 4.
        view.setWaterAllowed(context.mode == 4)
        view.prepare()

        val task = view.requestCompositePreloadTask()
        if (task != null) {
            loadTask.add(task)
        }
        defaultView = view

        // Null when time speed is 1.5 or more, so a fast clock never builds the night view here;
        // when it is built, it is shown at once without a fade.
        val nightViewInfo = findNightViewInfo()
        if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
            val nightView = PhotoLandscapeView(landscapeView, nightViewInfo)
            this.nightView = nightView
            nightView.name = "view.${nightViewInfo.id}"
            nightView.prepare()

            val nightViewLoadTask = nightView.requestCompositePreloadTask()
            if (nightViewLoadTask != null) {
                loadTask.add(nightViewLoadTask)
            }

            showView(nightView)
        } else {
            showView(view)
        }

        landscapePreloadTask.add(loadTask)
    }

    override fun onAttach() {
        super.onAttach()
        if (defaultView == null) {
            return
        }
        updateViews()
    }

    /**
     * Starts with a SkyRenderer as the view until preloadViews and updateViews replace it.
     */
    override fun onInit() {
        val landscapeView = landscape
        showView(SkyRenderer(landscape = landscapeView))
    }

    override fun onDelta(delta: ContextDelta) {
        if (defaultView == null) {
            return
        }
        // Only deltas that affect time, or a full delta, can change which view should be shown.
        if (!(delta.all || delta.time)) {
            return
        }
        updateViews()
    }

    private fun showView(view: LandscapeView) {
        val landscapeView = landscape
        landscapeView.setView(view)
    }

    private fun removeNightView() {
        val landscapeView = landscape
        clearFade()
        // Throws if nightView is null; onDispose calls this only while a fade is active.
        landscapeView.getViewsPart().removeChild(nightView ?: throw NullPointerException("nightView is null"))
    }

    private fun findNightViewInfo(): LandscapeViewInfo? {
        val landscapeView = landscape
        if (context.timeSpeed() < 1.5 ) {
            return (landscapeView.getInfo() ?: error("Required value was null.")).findViewById(LandscapeViewInfo.ID_NIGHT)
        }
        return null
    }

    private fun updateViews() {
        if (!attached) return
        val defaultView: LandscapeView = this.defaultView ?: throw NullPointerException("defaultView is null")
        val landscapeView = landscape

        var moon = context.timeSpeed()
        // FadeTicker adds speed × frame ms to alpha, so a full fade takes 1/speed ms: 1000 ms at
        // 0.001, 100 ms at 0.01, and 10 ms at 0.1 once time speed exceeds 10.
        nightViewFadeSpeed = GuideGate.map(moon.toFloat(), 1.5f, 10f, 0.001f, 0.01f)
        if (moon > 10.0) {
            nightViewFadeSpeed = 0.1f
        }
        val nightViewInfo = findNightViewInfo()
        // Night mode is off: an existing night view is faded out with no delay; otherwise the
        // default view is shown directly.
        if (nightViewInfo == null || nightViewInfo.id != LandscapeViewInfo.ID_NIGHT) {
            val nightView = nightView
            if (nightView != null) {
                fadeTo(nightView, 0L, false)
            } else {
                showView(defaultView)
            }
            return
        }
        var nightView = nightView
        if (nightView == null) {
            nightView = PhotoLandscapeView(landscape = landscapeView, viewInfo = nightViewInfo)
            nightView.prepare()
            nightView.name = "view.night"
            this.nightView = nightView
        }

        // While a load task is pending, this block is skipped and nothing changes until
        // NightPreloadListener clears the field and calls updateViews again.
        if (nightViewLoadTask == null) {
            // night preload was not requested so far
            nightViewLoadTask = nightView.requestCompositePreloadTask()
            log("nightViewLoadTask=$nightViewLoadTask")
            val task = nightViewLoadTask
            if (task != null) {
                task.onFinishSignal.once(nightPreloadListener)
                if (!task.isStarted) {
                    task.start()
                }
                // The default view stays visible while the night view loads.
                showView(defaultView)
                return
            }
            if (nightView.isNoPreloadTask()) {
                // Entrance mode 0 waits 1000 ms before the alpha starts rising; any other mode
                // starts fading immediately.
                fadeTo(nightView, if (nightViewInfo.manifest.entranceMode == 0) 1000L else 0L, true)
                return
            }
        }
    }


    override fun onDispose() {
        // A non-null fadingView means a fade is in progress, so its display and ticker must be
        // torn down first.
        if (fadingView != null) {
            removeNightView()
        }
        nightView?.also {
            if (!it.disposed) it.dispose()
            nightView = null
        }
        nightViewLoadTask?.also {
            it.cancel()
            nightViewLoadTask = null
        }
        defaultView?.also {
            if (!it.disposed) it.dispose()
            defaultView = null
        }
    }

    private fun clearFade() {
        val fadeDisplay = fadeDisplay
        if (fadeDisplay != null) {
            val parent = fadeDisplay.parent
            if (!fadeDisplay.isDisposed) {
                fadeDisplay.removeContent()
                parent?.removeChild(fadeDisplay)
                parent?.removeChild(fadeDisplay.textureSprite)
            }
        }
        this.fadeDisplay = null
        fadingView = null
        // Unsubscribing is required because FadeTicker throws once fadeDisplay or fadingView is
        // null.
        context.renderer.frameTimer.onTick.remove(fadeTicker)
    }

    /**
     * Fades the given view in or out over the default view; fading the default view itself is not supported.
     */
    private fun fadeTo(fadingView: LandscapeView, fadeTimeMs: Long, visible: Boolean) {
        // A fade already running in the requested direction is left alone.
        if (this.fadingView != null && fadeToVisible == visible) return
        if (this.fadingView == null) {
            // With no fade running, the current state is read from whether the night view is in
            // the display tree; if it already matches, nothing is done.
            val fadeVisible = nightView?.parent != null
            if (visible == fadeVisible) return
        }
        val fadingViewParent = fadingView.parent
        if (fadingViewParent == null && fadingView.attached) {
            val errorLog = ErrorReporter
            errorLog.put("fadingView.isDisposed", fadingView.disposed)
            errorLog.logException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val landscapeView = landscape
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        check(defaultView != fadingView) { "Default view fade is not supported" }
        val stage = landscapeView.requireStage()
        val renderer = stage.renderer
        // When the renderer reports isRenderable, the target view is switched at once without
        // animation and the renderer is initialized.
        if (renderer.isRenderable) {
            if (visible) {
                showView(fadingView)
            } else {
                showView(defaultView)
            }
            renderer.initialize()
            return
        }
        fadeTimeLeft = fadeTimeMs
        fadeToVisible = visible
        // Asking to fade the same view again only updates the direction and delay above; the
        // running ticker continues from the current alpha.
        when (this.fadingView) {
            null -> this.fadingView = fadingView
            fadingView -> return
            else -> error("fadingView is not null")
        }
        val landscapeViewPart = landscapeView.getViewsPart()

        // The default view must be present under the fade; removing fadingView first makes it be
        // re-added after defaultView below.
        if (defaultView.parent == null) {
            if (fadingView.parent != null) {
                log("before removing fadingView")
                landscapeViewPart.removeChild(fadingView)
            }
            landscapeViewPart.addChild(defaultView)
        }

        if (fadingView.parent == null) {
            if (fadingView.attached) {
                val errorLog = ErrorReporter
                errorLog.put("fadingView.isDisposed", fadingView.disposed)
                errorLog.logException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                return
            }
            landscapeViewPart.addChild(fadingView)
        }
        if (!fadingView.attached) {
            val errorLog = ErrorReporter
            errorLog.put("fadingView.hasParent", fadingView.parent != null)
            errorLog.put("fadingView.name", fadingView.name)
            errorLog.put("fadingView.isPreloaded", fadingView.isNoPreloadTask())
            error("fadingView is detached")
        }
        // The display is disposed when removed, so clearFade's removal also frees its texture.
        val fadeDisplay = ScreenTextureObject()
        fadeDisplay.name = "fadeDisplay, fadingView.name=${fadingView.name}"
        fadeDisplay.setDisposeOnRemove(true)
        landscapeViewPart.getContainer().addChild(fadeDisplay)

        // create fading image
        val dob = if (fadingView.attached) fadingView.displayObject ?: error("fadingView.getDob() is null") else error("fadingView is detached")
        fadeDisplay.setContent(dob)
        val p = Vec2()
        dob.localToGlobal(p, p)
        // The sprite is shifted up by the view's global y, so the captured image lines up with the
        // live view at the container origin.
        fadeDisplay.textureSprite.y = -p.coords[1]

        landscapeViewPart.getContainer().addChild(fadeDisplay.textureSprite)
        fadeDisplay.textureSprite.alpha = fadeAlpha
        this.fadeDisplay = fadeDisplay

        // Fading proceeds only through this tick subscription; clearFade removes it.
        context.renderer.frameTimer.onTick.add(fadeTicker)
    }

    /**
     * Called when the night view load task finishes.
     */
    private inner class NightPreloadListener : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            val task = value.task
            // Clearing the field lets the next updateViews request the task again; a loaded view
            // should then report isNoPreloadTask and be faded in.
            nightViewLoadTask = null
            log("onNightViewPreloadFinish(), isCancelled=${task.isCancelled}, error=${task.error}")
            if (task.isSuccess() && attached) {
                updateViews()
            }
        }

    }

    private inner class FadeTicker : ChangeListener<Long> {
        override fun onEvent(value: Long) {
            val landscapeViewPart = landscape.getViewsPart()
            val sprite = fadeDisplay?.textureSprite ?: error("Required value was null.")
            val defaultView = defaultView ?: error("Required value was null.")
            val fadingView = fadingView ?: error("Required value was null.")
            val deltaMs = context.renderer.frameTimer.delta
            var finished: Long
            // Delay phase: with 1000 ms left and 16 ms frames, the 63rd tick reaches -8, clamps to
            // 0, and fading begins on the following tick.
            if (fadeTimeLeft != 0L) {
                fadeTimeLeft -= deltaMs
                if (fadeTimeLeft < 0L) {
                    fadeTimeLeft = 0L
                    return
                }
                return
            } else if (fadeToVisible) {
                // Example: at speed 0.01 and 16 ms frames, alpha grows 0.16 per tick and passes 1
                // on the seventh tick (1.12), which ends the fade.
                fadeAlpha += nightViewFadeSpeed * deltaMs
                if (fadeAlpha > 1.0f) {
                    fadeAlpha = 1.0f
                    finished = 1L
                    // On completion, the live fading view replaces the snapshot and the default
                    // view is dropped, leaving only the fading view in the views part.
                    landscapeViewPart.getContainer().addChild(fadingView.displayObject ?: error("Required value was null."))
                    landscapeViewPart.removeChild(defaultView)
                    showView(fadingView)
                } else finished = 0L
            } else {
                fadeAlpha -= nightViewFadeSpeed * deltaMs
                if (fadeAlpha < 0.0f) {
                    fadeAlpha = 0.0f
                    finished = 1L
                    // On fade-out completion, the night view leaves the display tree, which the
                    // next fadeTo reads as "not visible".
                    landscapeViewPart.removeChild(fadingView)
                    showView(defaultView)
                } else finished = 0L
            }
            sprite.alpha = fadeAlpha
            if (finished != 0L) {
                clearFade()
            }
        }
    }
    /**
     * Held as single instances so the same references can be removed from the tick and finish
     * signals.
     */
    private val nightPreloadListener = NightPreloadListener()
    private val fadeTicker = FadeTicker()

    companion object

}
