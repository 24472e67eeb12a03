/*
 * Shows the load state of a landscape's content task as a message label, a progress bar and a
 * retry button inside a skinned layout container. When added to a stage it subscribes to the
 * task's start, progress, error and finish signals and to landscape changes on the nest, and it
 * drops them again when removed. Every handler ends in updateView, which derives the text and the
 * visibility of each part from the task. While the task has an error, the panel listens for
 * network changes so that a reconnection reloads, and a RetryController schedules retries while
 * connected.
 */
package app.indicators

import config.FeatureFlags
import app.ui.control.RsButton
import app.ui.control.SimpleProgressIndicator
import report.ErrorReporter
import app.landscape4.LandscapeChangeEvent
import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3
import app.geometry3.LayoutConfig
import i18n.Localizer
import app.http.transfer.TransferManager as ShowcaseItemSource
import app.dpi.LandscapeStage
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.formatStackTrace
import rs.core.task.TaskResult
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import app.util.AdsState
import app.util.RetryController
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class LandscapePanel(private val landscapeNest: LandscapeView3) :
    SkinnedContainer(LayoutContainer(buildLayout(landscapeNest.stage ?: error("Required value was null.")))) {
    /**
     * True exactly while connectionListener is added to the network change signal; every add or
     * remove checks this flag first, so the listener is added at most once and removed only when
     * present.
     */
    private var reloadPending = false
    /**
     * When true, updateView keeps the whole panel hidden even if a message would be shown.
     */
    protected var hideContent = false
    /**
     * Replaced in onLandscapeChange; the signal listeners are attached to this landscape's content
     * task.
     */
    private var landscape: LandscapeView2 = landscapeNest.landscape
    /**
     * Runs when retryController fires; it reloads only if the current task still has an error, so
     * a retry that fires after a successful load does nothing.
     */
    private val onRetryAction: () -> Unit = {
        if (landscape.getContentTask().error != null) {
            setLoadingFlag(true)
        }
    }
    /**
     * Declared after onRetryAction because Kotlin initializes properties in textual order; placed
     * above it, the controller would receive an uninitialized value.
     */
    protected var retryController: RetryController = RetryController(onRetryAction)
    /**
     * A manual retry first resets the controller's schedule, then reloads at once.
     */
    private val retryClickListener = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            retryController.reset()
            setLoadingFlag(true)
        }
    }
    private val messageText: RsButton
    private val progressBar: SimpleProgressIndicator
    private val retryButton: RsButton

    init {
        name = "landscapePanel"
        val stage = landscapeNest.stage ?: error("Required value was null.")
        val controlManager = stage.buffers
        val scale = controlManager.scale
        // Non-interactive and hidden at first; it serves as the message label and updateView
        // decides its visibility.
        val flipButton = RsButton()
        flipButton.name = "RsButtonTransparent"
        flipButton.setAlphaKey("alpha")
        flipButton.setColorKey("color")
        flipButton.isInteractive = false
        flipButton.initialize()
        val rootControl = controlManager.rootControl ?: error("Required value was null.")
        flipButton.ensureLabel().setFontStyle(rootControl.mediumFontStyle)
        flipButton.isVisible = false
        val content = this.content ?: error("Required value was null.")
        content.addChild(flipButton)
        messageText = flipButton
        val progressIndicator = SimpleProgressIndicator()
        progressIndicator.setBarColor(0xffffff)
        progressIndicator.setBackgroundColor(0xffffff)
        progressIndicator.setBarAlpha(0.8f)
        progressIndicator.setBackgroundAlpha(0.2f)
        // The bar height follows the stage scale, e.g. scale 2 gives 16.
        progressIndicator.height = 8 * scale
        content.addChild(progressIndicator)
        progressBar = progressIndicator
        val retry = RsButton()
        retry.name = "RsButtonTransparent"
        retry.setAlphaKey("alpha")
        retry.setColorKey("color")
        retry.initialize()
        retry.ensureLabel().setFontStyle(rootControl.mediumFontStyle)
        retry.ensureLabel().setText(Localizer.translate("Retry"))
        retry.setSkinAlign(2)
        if (FeatureFlags.isTv()) {
            retry.setFocusRequested(true)
        }
        retry.labelAlign = 1
        retry.clicked.addListener(retryClickListener)
        retry.setIcon(LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("reload"))
        val pivot = 0 * scale
        retry.pivotX = pivot
        retry.pivotY = pivot
        // Square hit area of 44 units scaled, e.g. 66 by 66 at scale 1.5.
        retry.hitWidth = 44 * scale
        retry.hitHeight = retry.hitWidth
        retry.isVisible = false
        content.addChild(retry)
        retryButton = retry
        retryController.debugName = "LandscapePanel, stage=" + stage.name
    }

    private val startListener: (TaskResult) -> Unit = { onLandscapeStart() }

    /**
     * Progress is units divided by totalUnits, shown as a percentage, e.g. 30 of 120 units gives
     * 0.25 and a bar set to 25; zero of zero gives NaN, which is shown as 0.
     */
    private val progressListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            val contentTask = landscape.getContentTask()
            val progress = contentTask.units.toFloat() / contentTask.totalUnits
            progressBar.setProgress((if (progress.isNaN()) 0.0f else progress) * 100)
        }
    }

    private val errorListener = object : ChangeListener<TaskResult> {
        // updateReloadState runs first so the network listener is already in place when the error
        // is handled; a retry is scheduled only while connected and only if none is pending.
        override fun onEvent(value: TaskResult) {
            updateReloadState()
            val contentTask = landscape.getContentTask()
            if (contentTask.error != null) {
                // With debug enabled, an error without an error event throws instead of
                // continuing.
                if (contentTask.errorEvent == null && AdsState.debugEnabled) {
                    throw IllegalStateException(
                        "contentTask.getErrorEvent() is null, error=" + contentTask.error +
                                ", contentTask.isFinished()=" + contentTask.isFinished
                    )
                }
                if (ShowcaseItemSource.isConnected() && !retryController.isScheduled()) {
                    retryController.schedule()
                }
            }
            updateView()
        }
    }

    /**
     * On success the retry schedule is reset and the network listener dropped; a cancelled task
     * leaves the view as it is.
     */
    private val finishListener = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            updateReloadState()
            val contentTask = landscape.getContentTask()
            // The finish handler must run on the panel's thread.
            threadController.assertThread()
            if (contentTask.error == null) {
                retryController.reset()
            }
            if (reloadPending && contentTask.error == null) {
                reloadPending = false
                ShowcaseItemSource.getNetworkChange().remove(connectionListener)
            }
            if (contentTask.isCancelled) {
                return
            }
            updateView()
        }
    }

    private val landscapeChangeListener: (LandscapeChangeEvent) -> Unit = { onLandscapeChange(it) }

    private val connectionListener = rs.core.event.SignalListener { onConnectionChange() }

    /**
     * On reconnection the network listener is dropped, and the reload is posted to the stage's
     * thread controller instead of running inside the network callback.
     */
    private fun onConnectionChange() {
        if (ShowcaseItemSource.isConnected()) {
            if (reloadPending) {
                reloadPending = false
                ShowcaseItemSource.getNetworkChange().remove(connectionListener)
            }
            val stage = stage ?: error("Required value was null.")
            stage.threadController.post { setLoadingFlag(true) }
        }
    }

    private fun setLoadingFlag(value: Boolean) {
        // Reactivates the landscape; when value is true, the content loads that failed are retried.
        landscape.onActive()
        if (value) landscape.flushPendingEvents(true, true)
        updateView()
    }

    /**
     * Three cases decide the message: an error shows the landscape title and the translated error
     * text, a running task shows the loading text, and otherwise the message is hidden.
     */
    private fun updateView() {
        val contentTask = this.landscape.getContentTask()
        val landscapeNest = this.landscapeNest
        val landscape = landscapeNest.landscape
        val stage = landscapeNest.stage ?: error("Required value was null.")
        val scale = stage.buffers.scale
        val textField = messageText.getLabel() ?: error("Required value was null.")
        // Keeps the label 20 scaled units narrower than the screen, e.g. 1080 minus 40 gives 1040
        // at scale 2.
        textField.setMaxWidth(FeatureFlags.screenWidth - 20 * scale)
        val error = contentTask.error
        var text: String? = null
        val landscapeInfo: LandscapeInfo? = landscape.getInfo()
        if (landscapeInfo != null) {
            val manifest = landscapeInfo.manifest
            text = manifest.name
        }
        val visible: Boolean
        if (error != null) {
            var tmp2 = Localizer.translate("Landscape")
            if (text != null) tmp2 = "$tmp2 \"" + Localizer.translate(text) + "\""
            val s1 = error.message
            // trimIndent drops the blank first and last lines and the shared indentation, leaving
            // the title line and the error line, e.g. two lines: Landscape "name", then the
            // message.
            val s = if (s1 != null) (
                "\n                    $tmp2\n" +
                        "                    " + Localizer.translate(s1) + "\n                    "
            ).trimIndent() else "$tmp2 ${Localizer.translate("Error")}"
            messageText.setLabelText(s)
            visible = true
        } else if (contentTask.isRunning) {
            val s = Localizer.translate("Loading landscape...")
            messageText.setLabelText(s)
            visible = true
        } else {
            visible = false
        }
        messageText.isVisible = visible

        // The bar shows only while the task runs without error.
        progressBar.isVisible = contentTask.isRunning && error == null
        var progress = contentTask.units.toFloat() / contentTask.totalUnits
        if (progress.isNaN()) {
            progress = 0.0f
        }
        progressBar.setProgress(progress * 100)

        // An error without an error event throws in debug mode and is otherwise reported with the
        // task state, the error's stack trace and a limited log.
        if (error != null && contentTask.errorEvent == null) {
            val details = (
                "\n                    error=" + error + ", contentTask.isFinished()=" + contentTask.isFinished +
                        ", landscape=" + this.landscape + ", error.constructionStack...\n" +
                        "                    " + formatStackTrace(error) + "\n" +
                        "                    log...\n" +
                        "                    " + MpLogger.buildLimitedLog() + "\n" +
                        "                    "
            ).trimIndent()
            if (AdsState.debugEnabled) {
                throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, $details")
            }
            ErrorReporter.report(IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, $details"))
        }
        retryButton.isVisible = error != null
        // hideContent overrides the computed visibility.
        this.isVisible = if (!hideContent) visible else false
        this.invalidate()
        this.refresh()
    }

    // While the landscape has an error, wait for the connection to come back and reload then
    private fun updateReloadState() {
        // Called from the error and finish handlers and on stage add, so the network subscription
        // follows the task's current error state: an error followed by a success adds and then
        // removes the listener.
        val error = landscape.getContentTask().error
        if (error != null) {
            if (!reloadPending) {
                reloadPending = true
                ShowcaseItemSource.getNetworkChange().add(connectionListener)
            }
        } else if (reloadPending) {
            reloadPending = false
            ShowcaseItemSource.getNetworkChange().remove(connectionListener)
        }
    }

    /**
     * The retry controller is disposed and the network listener dropped before the base class
     * disposes.
     */
    override fun doDispose() {
        retryController.dispose()
        if (reloadPending) {
            reloadPending = false
            ShowcaseItemSource.getNetworkChange().remove(connectionListener)
        }
        super.doDispose()
    }

    /**
     * If the task already has an error and is running, a reload starts at once; an error on a task
     * that is not running is only reported.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        updateReloadState()
        val contentTask = landscape.getContentTask()
        val error = contentTask.error
        if (error != null) if (contentTask.isRunning) setLoadingFlag(true) else ErrorReporter.report(
            IllegalStateException("contentTask.getError() != null, but task not running, contentTask.getError()=" + error)
        )
        landscapeNest.changed.add(landscapeChangeListener)
        contentTask.onStartSignal.add(startListener)
        contentTask.onProgressSignal.addListener(progressListener)
        contentTask.onErrorSignal.addListener(errorListener)
        contentTask.onFinishSignal.addListener(finishListener)
        // Starts hidden; the updateView call that follows sets the real visibility from the task
        // state.
        isVisible = false
        updateView()
    }

    /**
     * Mirrors doStageAdded by removing the same listeners, and also puts the landscape into its
     * idle state if it is not idle yet.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        landscapeNest.changed.remove(landscapeChangeListener)
        landscape.getContentTask().run {
            onStartSignal.remove(startListener)
            onProgressSignal.removeListener(progressListener)
            onErrorSignal.removeListener(errorListener)
            onFinishSignal.removeListener(finishListener)
        }
        if (reloadPending) {
            reloadPending = false
            ShowcaseItemSource.getNetworkChange().remove(connectionListener)
        }
        if (!landscape.isIdle()) landscape.onIdle()
    }

    /**
     * A new load cancels any scheduled retry, since the task is already running.
     */
    private fun onLandscapeStart() {
        if (retryController.isScheduled()) {
            retryController.cancel()
        }
        updateView()
    }

    /**
     * Moves all four signal listeners from the old task to the new one, idles the old landscape,
     * and only then replaces the landscape field and resets retries; if the new task has already
     * failed, a reload starts.
     */
    private fun onLandscapeChange(event: LandscapeChangeEvent) {
        event.oldSize?.run {
            val oldTask = getContentTask()
            oldTask.onStartSignal.remove(startListener)
            oldTask.onProgressSignal.removeListener(progressListener)
            oldTask.onErrorSignal.removeListener(errorListener)
            oldTask.onFinishSignal.removeListener(finishListener)
            if (!isIdle()) onIdle()
        }
        val newTask = (event.newSize ?: error("Required value was null.")).getContentTask()
        newTask.onStartSignal.add(startListener)
        newTask.onProgressSignal.addListener(progressListener)
        newTask.onErrorSignal.addListener(errorListener)
        newTask.onFinishSignal.addListener(finishListener)
        landscape = event.newSize ?: error("Required value was null.")
        retryController.reset()
        if (newTask.error != null) setLoadingFlag(true)
        updateView()
    }

    companion object {
        /**
         * In the companion so it can run in the superclass constructor argument before the panel
         * exists; padding is 4 scaled units.
         */
        private fun buildLayout(stage: Stage): LayoutConfig {
            val scale = stage.buffers.scale
            val layoutConfig = LayoutConfig()
            layoutConfig.setAlign(5)
            layoutConfig.setPadding(4 * scale)

            return layoutConfig
        }
    }
}
