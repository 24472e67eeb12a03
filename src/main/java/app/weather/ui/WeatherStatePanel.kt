/*
 * Shows a weather status strip: a label line, a reload button, a station "Change" button and a
 * details line, all derived from the moment model's weather and location state. Model deltas,
 * compute-controller task events, network changes, timer ticks and pointer input each end in
 * refreshWeatherView, which recomputes every visible element from scratch. Listeners are attached
 * in doStageAdded and detached in doStageRemoved, and the buttons created in doInit must exist
 * before any refresh runs. A one-shot timer, started only after a load that updated some weather,
 * sets how long the status stays visible before the panel fades out.
 */
package app.weather.ui

import app.dpi.LandscapeStage
import app.geometry3.HorizontalLayout
import app.geometry3.LayoutConfig
import app.http.transfer.TransferManager as ShowcaseItemSource
import i18n.Localizer
import report.ErrorReporter
import app.moment.ModelChangeSet
import app.moment.MomentModelDelta
import app.time.Timer
import app.ui.control.BooleanListener
import app.ui.control.RsButton
import app.ui.control.ControlSkinRegistry as RsTheme
import app.util.AdsState
import app.util.Clock
import app.weather3.WeatherLoadTask
import app.weather3.WeatherText
import rs.core.RsError
import rs.core.logMessage
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.event.ItemSource
import rs.core.task.LoadTask
import rs.core.task.TaskResult
import rs.core.task.TaskWrapper
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import rs.core.event.SignalListener

/**
 * Starts hidden and transparent with input disabled; refreshWeatherView is what fades it in.
 */
class WeatherStatePanel(private val momentModel: ModelChangeSet) : SkinnedContainer(LayoutContainer(createLayoutConfig())) {
    private var interactiveMode = false
    private lateinit var labelButton: RsButton
    private lateinit var reloadButton: RsButton
    private lateinit var detailsButton: RsButton
    private lateinit var changeButton: RsButton
    private lateinit var horizontalContainer: LayoutContainer
    /**
     * Set from the result of checkTaskLoaded when a task finishes. It only chooses the timer
     * delay.
     */
    private var weatherPending = false
    private lateinit var pencilIcon: TextureSprite
    private lateinit var smallPencilIcon: TextureSprite
    /**
     * True between a compute task being reported and its finish handler running. While true, the
     * label reads "Updating weather...".
     */
    private var isReloading = false
    /**
     * Sampled only when a task finishes, unlike hasConnection, which follows network-change
     * signals.
     */
    private var isOnline = false
    private var hasConnection = false
    /**
     * Exposes the error from the last refresh. When the weather has an original, this is the
     * original's error.
     */
    var weatherError: RsError? = null
        private set
    /**
     * The compute task this panel is attached to. The finish handler requires it to be non-null.
     */
    private var currentWeatherTask: LoadTask? = null
    @JvmField
    var onCurrentSettingsClick = EventDispatcher<Any?>()
    @JvmField
    var onErrorClick = EventDispatcher<Any?>()
    private var panelName = "WeatherStatePanel"
    @JvmField
    var isAutoUpdate = true

    init {
        name = "weatherStatePanel"
    }

    /**
     * The label stays visible only while this timer runs. It is started only after a load that
     * updated weather, and refreshWeatherView runs on each tick.
     */
    private val updateTimer = Timer(1000, 1)

    init {
        isVisible = false
        alpha = 0.0f
        inputEnabled = false
    }

    private val weatherChangeCallback = SignalListener { updateConnectionStatus() }
    private val reloadClickListener: ChangeListener<RsButton> = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            // Forces a refresh of all computations on the clock thread, not the UI thread.
            Clock.threadController().post { momentModel.location.computeController.refreshAll(true, 0L, true) }
        }
    }
    private val momentModelListener: ChangeListener<DeltaEvent> = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = (value.delta as MomentModelDelta)
            // Ignores deltas that change neither location nor weather, which avoids needless
            // redraws.
            if (!delta.locationChanged && !delta.weatherChanged) return
            refreshWeatherView()
        }
    }
    private val weatherTaskListener: ChangeListener<ItemSource> = object : ChangeListener<ItemSource> {
        override fun onEvent(value: ItemSource) {
            // Task events must arrive on the clock thread.
            Clock.threadController().checkThread()
            if (currentWeatherTask != null) {
                // A leftover task is only reported. It is then overwritten without its listeners
                // being removed.
                ErrorReporter.reportError(IllegalStateException("myCurrentWeatherTask is not null"))
            }
            val w = value as TaskResult
            val task = w.task as LoadTask
            // An already finished task is not tracked, because its finish signal would never fire
            // here.
            if (task.isFinished) return
            currentWeatherTask = task
            task.onProgressSignal.addListener(taskProgressListener)
            task.onFinishSignal.addListener(taskFinishListener)
            threadController.enqueue {
                isReloading = true
                refreshWeatherView()
            }
        }
    }
    private val taskFinishListener = object : ChangeListener<TaskResult> {
        override fun onEvent(v: TaskResult) {
            // A finish without a tracked task throws. The listeners are removed before the result
            // is inspected, so a task is handled once.
            val task = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            currentWeatherTask?.let {
                it.onFinishSignal.removeListener(this)
                it.onProgressSignal.removeListener(taskProgressListener)
            }
            currentWeatherTask = null
            val loaded = checkTaskLoaded(task)
            threadController.enqueue {
                weatherPending = loaded
                isReloading = false
                if (loaded) {
                    // At this point weatherPending equals loaded, which is true inside this
                    // branch, so the delay comes out as 3000 ms. Stopping before starting restarts
                    // the countdown from this finish.
                    updateTimer.delay = if (weatherPending) 3000L else 1000L
                    updateTimer.stop()
                    updateTimer.start()
                }
                refreshWeatherView()
            }
            isOnline = ShowcaseItemSource.isConnected()
        }
    }
    private val taskProgressListener = object : ChangeListener<ItemSource> {
        override fun onEvent(value: ItemSource) {
        }
    }
    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            refreshWeatherView()
        }
    }
    private val pressListener = object : ChangeListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (value.isDownAction) {
                onPressDown(value)
            } else if (value.isMoveAction) {
                onPressStateChanged()
            } else if (value.isUpAction) {
                onPressUp(value)
            }
        }
    }

    override val skinName: String get() {
        return panelName
    }

    override fun isPressed(): Boolean {
        return super.isPressed()
    }

    override fun setPressed(value: Boolean) {
        // Skipping an unchanged value avoids a redundant refresh through updateButtonState.
        if (super.isPressed() == value) return
        super.setPressed(value)
        updateButtonState()
    }

    override fun doDispose() {
        updateTimer.stop()
        super.doDispose()
    }

    /**
     * Both pencil sprites come from the same atlas entry but are separate objects, so each can
     * keep its own scale (1.0 and 0.8). The label and reload buttons go into the horizontal row,
     * while the change and details buttons are added straight to content. Both of those start
     * hidden.
     */
    override fun doInit() {
        val stage = stage ?: throw NullPointerException("stage is null")
        val manager = stage.buffers ?: throw NullPointerException("stage is null")
        val rootControl = manager.rootControl as RsTheme
        val atlas = LandscapeStage.getInstance().requireRoot ?: throw IllegalStateException("Required value was null.")
        pencilIcon = atlas.getBitmapOrThrow("pencil")
        pencilIcon.scaleX = 1.0f
        pencilIcon.scaleY = 1.0f
        smallPencilIcon = atlas.getBitmapOrThrow("pencil")
        smallPencilIcon.scaleX = 0.8f
        smallPencilIcon.scaleY = 0.8f
        val hLayout = HorizontalLayout()
        hLayout.align = 2
        horizontalContainer = LayoutContainer(hLayout)
        horizontalContainer.autoLayout = true
        val content = content ?: throw IllegalStateException("Required value was null.")
        content.addChild(horizontalContainer)
        val density = manager.density
        val button = RsButton()
        button.inputEnabled = true
        button.name = "RsButtonTransparent"
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        button.initialize()
        button.ensureLabel().setText("")
        // Sizes scale with density; at density 2 the label is 600 wide and the reload hit area is
        // 88 by 88.
        button.ensureLabel().width = (300 * density).toFloat()
        button.setInteractiveFlag(false)
        labelButton = button
        horizontalContainer.addChild(button)
        button.validate()
        val reloadButton = RsButton()
        reloadButton.inputEnabled = true
        reloadButton.setAlphaKey("alpha")
        reloadButton.setColorKey("color")
        this.reloadButton = reloadButton
        reloadButton.name = "RsButtonTransparent"
        reloadButton.clicked.addListener(reloadClickListener)
        reloadButton.skin = atlas.getBitmapOrThrow("reload")
        reloadButton.pivotX = (0 * density).toFloat()
        reloadButton.pivotY = (0 * density).toFloat()
        reloadButton.hitWidth = (44 * density).toFloat()
        reloadButton.hitHeight = (44 * density).toFloat()
        horizontalContainer.addChild(reloadButton)
        val changeButton = RsButton()
        changeButton.inputEnabled = true
        changeButton.name = "RsButtonTransparent"
        changeButton.setAlphaKey("alpha")
        changeButton.setColorKey("color")
        changeButton.initialize()
        changeButton.paddingTop = 0.0f
        changeButton.setMinHeight(0.0f)
        changeButton.ensureLabel().setText(Localizer.localize("Change"))
        changeButton.skin = pencilIcon
        changeButton.setSkinAlign(2)
        changeButton.setInteractiveFlag(false)
        this.changeButton = changeButton
        changeButton.validate()
        content.addChild(changeButton)
        changeButton.isVisible = false
        val detailsButton = RsButton()
        detailsButton.name = "RsButtonTransparent"
        detailsButton.inputEnabled = true
        detailsButton.setAlphaKey("alpha")
        detailsButton.setColorKey("color")
        detailsButton.initialize()
        detailsButton.paddingTop = 0.0f
        detailsButton.setMinHeight(0.0f)
        detailsButton.ensureLabel().setFontStyle(rootControl.smallFontStyle)
        detailsButton.ensureLabel().width = (300 * density).toFloat()
        detailsButton.setInteractiveFlag(false)
        detailsButton.setSkinAlign(1)
        this.detailsButton = detailsButton
        detailsButton.isVisible = false
        detailsButton.setInteractiveFlag(false)
        detailsButton.validate()
        content.addChild(detailsButton)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()
        val stage = stage ?: throw NullPointerException("stage is null")
        val manager = stage.buffers ?: throw NullPointerException("stage is null")
        val density = manager.density
        (horizontalContainer.getLayout() as HorizontalLayout).gap = (10 * density)
        updateTimer.onTick.addListener(timerListener)
        this.onMotion.addListener(pressListener)
        momentModel.deltaEvent.addListener(momentModelListener)
        momentModel.location.computeController.taskEvent.addListener(weatherTaskListener)
        // Subscription runs on the clock thread, where the compute controller's current task is
        // read.
        Clock.threadController().post { subscribeToWeather() }
        refreshWeatherView()
    }

    override fun doStageRemoved() {
        // Every listener added in doStageAdded is removed here, so re-adding to a stage does not
        // double them.
        Clock.threadController().post { unsubscribeFromWeather() }
        momentModel.deltaEvent.removeListener(momentModelListener)
        momentModel.location.computeController.taskEvent.removeListener(weatherTaskListener)
        updateTimer.onTick.removeListener(timerListener)
        onMotion.removeListener(pressListener)
        super.doStageRemoved()
    }

    fun resetPressed() {
        setPressed(false)
    }

    fun setInteractiveMode(value: Boolean) {
        if (interactiveMode != value) {
            interactiveMode = value
            setInteractiveFlag(value)
            if (isInitialized) {
                // Guarded because the lateinit icons and buttons exist only after doInit; before
                // that, only the flag is stored.
                detailsButton.skin = if (value) smallPencilIcon else null
            }
        }
    }

    private fun subscribeToWeather() {
        // The post may run after disposal, so nothing is attached to a disposed panel.
        if (isDisposed) return
        val item = ShowcaseItemSource
        hasConnection = item.isConnected()
        item.getNetworkChange().addListener(weatherChangeCallback)
        val task = momentModel.location.computeController.getCurrentTask()
        // Picks up a task that was already running before this panel attached, so its finish still
        // triggers a refresh.
        currentWeatherTask = task
        if (task != null) {
            task.onFinishSignal.addListener(taskFinishListener)
            task.onProgressSignal.addListener(taskProgressListener)
        }
        threadController.enqueue {
            refreshWeatherView()
        }
    }

    private fun unsubscribeFromWeather() {
        val item = ShowcaseItemSource
        item.getNetworkChange().removeListener(weatherChangeCallback)
        val task = currentWeatherTask
        if (task != null) {
            task.onFinishSignal.removeListener(taskFinishListener)
            task.onProgressSignal.removeListener(taskProgressListener)
            currentWeatherTask = null
        }
    }

    private fun updateConnectionStatus() {
        // Connectivity is read on the signalling thread and applied on the panel's thread.
        val n = ShowcaseItemSource.isConnected()
        if (!isDisposed) threadController.post {
            hasConnection = n
            refreshWeatherView()
        }
    }

    fun refreshWeatherView() {
        // Must run on the panel's thread; every caller from another thread enqueues or posts
        // first.
        threadController.checkThread()
        val weatherState = momentModel.weather
        val location = momentModel.location.currentInfo
        // Without an original, expiry comes from isForced; with one, the source, error and expiry
        // are read from the original instead.
        var isMainSource = weatherState.source == "current"
        var weatherError = weatherState.error
        var isWeatherExpired = weatherState.isForced
        if (weatherState.hasOriginal()) {
            val weatherState = weatherState.original
            isMainSource = weatherState.source == "current"
            weatherError = weatherState.error
            isWeatherExpired = weatherState.expired
            logMessage("isSubstituted=true, weatherError=" + weatherError + ", original.weatherError=" + weatherError + ", isWeatherExpired=" + isWeatherExpired)
        }
        // A station is only used when the source is "current". It falls back to the server's
        // station when the location has none.
        var station = if (isMainSource) location?.getStation() ?: location?.getServer()?.station else null
        // The station is only blamed for PWS or MADIS stations when connected and there is an
        // error or expired data.
        val showUpdateError = station != null && station.isPwsOrMadis() && hasConnection && (weatherError != null || isWeatherExpired)
        // Reload is offered only for a real error, while connected and not reloading. The error id
        // "internetAccessLocked" and disabled auto-update both suppress it.
        reloadButton.isVisible = !isReloading && weatherError != null && hasConnection && isAutoUpdate && weatherError.id != "internetAccessLocked"
        horizontalContainer.invalidateChildren()
        this.weatherError = weatherError
        var updateErrorText: String? = if (weatherError != null) Localizer.localize(weatherError.message ?: "Update error") else null
        val useAbsoluteTime = momentModel.options.isAbsoluteTime
        val label = labelButton.getLabel() ?: throw IllegalStateException("Required value was null.")
        var visible = true
        var errorShown = false
        var expiredShown = false
        // The first matching case wins. For example, while reloading with an error present, only
        // "Updating weather..." is shown.
        when {
            isReloading -> {
                label.setText(Localizer.localize("Updating weather") + "...")
                labelButton.skin = null
            }
            // An error is shown only while the timer runs, that is, within the window after a
            // successful load.
            weatherError != null && isAutoUpdate && weatherError.id != "internetAccessLocked" && updateTimer.isRunning() -> {
                label.setText(Localizer.localize(updateErrorText ?: "Update error"))
                errorShown = true
            }
            !weatherState.hasWeather -> {
                val status = Localizer.localize("No weather")
                label.setText(if (!hasConnection) Localizer.localize("No connection") else status)
            }
            // When offline, expired data reads "Station is out of order" if the station is blamed,
            // "Forecast displayed" if an original exists, and otherwise "Weather expired".
            isWeatherExpired && isAutoUpdate && !isOnline -> {
                val expiredText = Localizer.localize("Weather expired")
                label.setText(if (showUpdateError) Localizer.localize("Station is out of order") else if (weatherState.hasOriginal()) Localizer.localize("Forecast displayed") else expiredText)
                visible = true
                expiredShown = true
            }
            !updateTimer.isRunning() -> {
                // Without a running timer the panel fades out. In debug mode it stays only while
                // pressed.
                visible = if (AdsState.debugEnabled) isPressed() else false
            }
            else -> label.setText(WeatherText.describeTimestamp(weatherState, useAbsoluteTime))
        }
        labelButton.isVisible = true
        // The change button appears only alongside a shown error or expiry message that blames the
        // station.
        changeButton.isVisible = showUpdateError && (errorShown || expiredShown)
        if (changeButton.isVisible) {
            if (station != null) changeButton.setLabelText(station.name) else changeButton.setLabelText(Localizer.localize("Change"))
        }
        // Already hidden and staying hidden: details, animation and layout are skipped.
        if (!visible && !isVisible) return
        // Details are hidden only when reloading with no error and no connection.
        var detailsVisible = if (isReloading && weatherError == null && !hasConnection) false else true
        if (detailsButton.isVisible != detailsVisible) {
            detailsButton.isVisible = detailsVisible
            content?.scheduleUpdate() ?: throw IllegalStateException("Required value was null.")
            scheduleUpdate()
        }
        if (detailsVisible) {
            var detailsText = ""
            // For a station with lookupId "KXYZ" named "Central", the text becomes "KXYZ -
            // Central". For a station that is not PWS or MADIS, it gets the localized "Airport"
            // prefix.
            if (weatherState.source == "current" && station != null && station.name != null) {
                val name = station.name
                detailsText = name ?: ""
                if (name != null) {
                    val lookup = station.lookupId
                    if (lookup != null && lookup != name) detailsText = lookup + " - " + name
                    if (!station.isPwsOrMadis()) detailsText = Localizer.localize("Airport") + " " + detailsText
                }
            }
            if (station != null && expiredShown) {
                detailsText += "\n" + Localizer.localize("Observed")
                // The age comes from the original's time when one exists, otherwise from the last
                // update time.
                detailsText += " " + WeatherText.formatAge(if (weatherState.hasOriginal()) weatherState.original.time else weatherState.updateTime.millis)
            }
            // Being offline with weather present replaces any station text.
            if (!hasConnection && weatherState.hasWeather) detailsText = Localizer.localize("No connection")
            detailsButton.ensureLabel().setText(detailsText)
            // An empty text hides the details line entirely.
            detailsButton.isVisible = detailsText != ""
            detailsButton.scheduleUpdate()
            scheduleUpdate()
        }
        // Resetting alpha first makes a newly shown panel fade in from 0.
        if (visible && !isVisible) alpha = 0.0f
        animateAlpha(if (visible) 1.0f else 0.0f)
        scheduleUpdate()
        labelButton.scheduleUpdate()
        horizontalContainer.scheduleUpdate()
        validate()
    }

    /**
     * Walks the task tree depth first, unwrapping TaskWrapper children to their targets. It
     * returns true if any WeatherLoadTask leaf reports updated, and false for a task without
     * children. A leaf that is neither a LoadTask nor a WeatherLoadTask throws ClassCastException.
     */
    private fun checkTaskLoaded(task: LoadTask): Boolean {
        var loaded = false
        // every child is visited, no early exit
        for (element in task.children) {
            var task2 = element
            if (task2 is TaskWrapper) {
                task2 = task2.getTarget() ?: throw NullPointerException("task.target is null")
            }
            val childLoaded = if (task2 is LoadTask) {
                checkTaskLoaded(task2)
            } else {
                val loadTask = task2 as WeatherLoadTask
                loadTask.updated
            }
            if (childLoaded) loaded = true
        }
        return loaded
    }

    private fun onPressDown(event: PointerEvent) {
    }

    private fun onPressUp(event: PointerEvent) {
        // Acts only on an unconsumed release that is still over the panel and follows a press.
        if (isPressed() && isHit && !event.consumed) {
            // The settings event takes priority over the error event whenever the change button is
            // visible.
            if (changeButton.isVisible) onCurrentSettingsClick.dispatch("currentSettings") else if (weatherError != null) {
                onErrorClick.dispatch(null)
            }
        }
    }

    private fun onPressStateChanged() {
        updateButtonState()
    }

    private fun updateButtonState() {
        // A press that has moved off the panel counts as not pressed. The refresh then recomputes
        // debug-mode visibility, which depends on isPressed.
        val pressed = isPressed() && isHit
        if (skin is BooleanListener) {
            (skin as BooleanListener).setPressed(pressed)
        }
        refreshWeatherView()
    }

    companion object {
        /**
         * Gives the outer layout a padding of 5 on each side.
         */
        private fun createLayoutConfig(): LayoutConfig {
            val config = LayoutConfig()
            config.setPadding(5f)
            return config
        }
    }
}
