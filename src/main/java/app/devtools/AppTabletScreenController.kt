package app.devtools

import actions.LandscapeActions
import app.alarm.AlarmPromptController
import app.indicators.TemperatureIndicator
import i18n.Localizer
import app.task2.AppWindow
import app.util.AdsState
import app.util.Clock
import app.util.DeferredTask
import app.weather.cards.MomentInspector
import header.LandscapeHeader
import kotlin.math.floor
import kotlin.math.max
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import theme.attributes.HostView
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

/**
 * layoutLevel is fixed at 1 in the constructor, and `fullscreen` starts false, so isFullscreen
 * begins as true only in portrait.
 */
class AppTabletScreenController : LandscapeHud {
    private var fullscreen = false
    private val optionsListener: ChangeListener<Any?>

    constructor(view: HostView) : super(view) {
        layoutLevel = 1
        optionsListener = object : ChangeListener<Any?> {
            override fun onEvent(value: Any?) {
                // The listener can still fire after disposal, so it returns early instead of
                // touching disposed views.
                if (isDisposed) return
                refreshOptions()
                // The validation is enqueued after refreshOptions has queued its own visibility
                // task, so on a queue that runs in order the layout pass sees the new hud
                // visibility.
                threadController.enqueue(object : DeferredTask {
                    override fun run() {
                        scheduleValidation()
                    }
                }::run)
            }
        }
    }

    private fun subscribeOptions() {
        // This runs from a main-thread post made in initPanels, so disposal may already have
        // happened by the time it runs.
        if (isDisposed) return
        // Applying the current options before listening means the hud is correct even if no change
        // event ever arrives.
        refreshOptions()
        YoModel.options.onChange.add(optionsListener)
    }

    private fun unsubscribeOptions() {
        YoModel.options.onChange.remove(optionsListener)
    }

    /**
     * Portrait always counts as fullscreen; this hides the top bar, clouds and round button, shows
     * the header, and can hide the warning prompt.
     */
    private val isFullscreen: Boolean
        get() = requireStage().isPortrait || fullscreen

    private fun refreshOptions() {
        // The suppression state is read now but applied later on the thread controller, so the
        // queued task uses this snapshot rather than re-reading it.
        val suppressed = AppOptions.isHudHidden() || AdsState.adPlaying || AdsState.adsPaused
        threadController.enqueue(object : DeferredTask {
            override fun run() {
                if (isDisposed) return
                hud.isVisible = !suppressed
            }
        }::run)
    }

    override fun doBeforeChildrenDispose() {
        // The panel fields are assigned only in initPanels, so teardown is skipped when that never
        // ran.
        if (isPanelsCreated) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            // Listeners are detached before their sources are disposed, so no callback reaches
            // this controller from a half-disposed panel.
            precipitationChanceController.getContainer().changeEvent.remove(insetsCallback)
            precipitationChanceController.stopListening()
            landscapeViewButtonsController.dispose()
            actionsContainer.changeEvent.remove(insetsCallback)
            roundButton?.let {
                it.clicked.remove(buttonPressListener)
                roundButton = null
            }
            radarButton.dispose()
            landscapeButton.dispose()
            reportWeatherButton.dispose()
            landscapeActionsButton.dispose()

            cloudPanel?.let {
                it.onPressed.remove(updateListener)
                it.dispose()
                cloudPanel = null
            }
            // Unsubscription is posted to the main thread, as the subscription was; if the
            // subscription is still pending, its isDisposed guard stops it from adding the
            // listener.
            Clock.mainThread().post {
                unsubscribeOptions()
            }
            fullScreenAlertButton.onVisibleChange.remove(windowModeCallback)
        }
        // The base class runs after this class has released its own panels.
        super.doBeforeChildrenDispose()
    }

    override fun initPanels() {
        header = LandscapeHeader(view.screen)
        topBar = TopBar()
        bottomInsetBar = ColorRectangle().apply { name = "bottomBar" }
        forecastPanelController = ForecastPanelController(view)
        timeBarController = TimeBarController(view)
        timeIndicatorController = TimeIndicatorController(this)
        // The same model session feeds the moment inspector and the temperature indicator.
        val modelChanges = view.momentSession.session
        val momentInspector = MomentInspector(modelChanges).apply {
            this.active = true
            isInteractive = true
        }
        inspectorFolderController = InspectorFolderController(this, momentInspector, TemperatureIndicator(modelChanges))
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceView(this)
        precipitationChanceController.getContainer().changeEvent.add(insetsCallback)

        landscapeViewButtonsController = UndoSaveController(this)
        alarmPromptController = AlarmPromptController(this)

        overlayContainer = DisplayObjectContainer()
        // The order of insertion sets drawing order: underlay below the header, and the overlay
        // with forecast, time bar and indicator above it.
        hud.addChild(underlayContainer)
        hud.addChild(header)
        hud.addChild(overlayContainer)
        // ensureView creates the forecast panel on its first call, and the panel is linked to the
        // time bar before either is added.
        forecastPanelController.ensureView().timeBar = timeBarController.timeBar
        overlayContainer.addChild(forecastPanelController.ensureView())
        overlayContainer.addChild(timeBarController.timeBar)
        overlayContainer.addChild(timeIndicatorController.timeIndicator)

        val scale = requireStage().buffers.scale
        val clouds = CloudPanel(view).apply {
            // The minimum width scales with the stage, e.g. 200 at scale 2.
            setMinWidth(100 * scale)
            onPressed.add(updateListener)
        }
        overlayContainer.addChild(clouds)
        cloudPanel = clouds
        radarButton = RadarButton(view)
        landscapeButton = LandscapeButton(view)
        reportWeatherButton = ReportWeatherButton(view)
        overlayContainer.addChild(actionsContainer)
        actionsContainer.changeEvent.add(insetsCallback)
        // The full-screen alert button starts hidden and force-hidden; every change in its
        // visibility goes to windowModeCallback.
        fullScreenAlertButton = WarningButton(view).apply {
            this.isVisible = false
            this.setForceHidden(true)
            this.onVisibleChange.add(windowModeCallback)
        }
        landscapeActionsButton = LandscapeActionsButton(view)
        addChild(leftContainer)
        addChild(bottomContainer)
        // The swipe state starts from the stored hud visibility option.
        hud.setSwipeOpen(UiOptions.hud.isVisible)

        // Subscribing is posted so that it runs after initPanels returns.
        Clock.mainThread().post {
            subscribeOptions()
        }
    }

    override fun onValidate() {
        super.onValidate()
        // stage must be set here; checkNotNull throws otherwise.
        val stage = checkNotNull(stage)
        val rtl = Localizer.isRtl
        val scale = stage.buffers.scale
        // hudVisible holds hud.isCollapsed and drives inspector expansion, the reset of `bottom`,
        // the warning and alert buttons and the actions row.
        val hudVisible = hud.isCollapsed
        val manifest: LandscapeManifest = landscape.requireInfo().manifest
        val stageWidth = width
        val stageHeight = height
        // Zero width or height means the pass has no measured size yet, so it logs and returns,
        // leaving every position from the last pass unchanged.
        if (stageWidth == 0f || stageHeight == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=${stageWidth}, stage.height=${stageHeight}")
            return
        }
        val topOffset = view.insets.top
        if (glassPanel.parent != null) {
            glassPanel.setSize(width, height)
        }

        // The top bar only fills a nonzero top inset outside fullscreen, so content below it
        // starts at topOffset; nestChild adds or removes the bar to match.
        val topBarVisible = !isFullscreen && topOffset != 0f
        DisplayUtil.nestChild(hud, topBar, topBarVisible)
        var top: Float
        if (topBarVisible) {
            topBar.x = 0f
            topBar.y = 0f
            topBar.setSize(width, topOffset)
            top = topOffset
        } else {
            top = 0f
        }

        header.setOffsetY(topOffset)
        // The header appears only in fullscreen, where the top bar is always off, so it starts at
        // y 0 and covers the inset itself: topOffset 24 at scale 2 gives height floor(24 + 128) =
        // 152.
        val headerVisible = isFullscreen && displayMode != 2
        header.isVisible = headerVisible
        if (headerVisible) {
            header.x = 0f
            header.y = floor(top)
            val headerHeight = floor(topOffset + 64.0 * scale).toFloat()
            header.setSize(stageWidth, headerHeight)
            top += header.height
        }

        val forecastPanel = forecastPanelController.ensureView()
        // Forecast panel and time bar are hidden in displayMode 2; each gets its width before
        // validate, so the height added to `top` is measured for that width.
        val forecastPanelVisible = displayMode != 2
        forecastPanel.isVisible = forecastPanelVisible
        if (forecastPanelVisible) {
            forecastPanel.isEnabled = isRegularLayout
            // In portrait the forecast panel uses its fixed layout.
            forecastPanelController.view.useFixedLayout = stage.isPortrait
            forecastPanel.width = stageWidth
            forecastPanel.validate()
            forecastPanel.x = 0f
            forecastPanel.y = floor(top)
            top += forecastPanel.height
        }

        val timeBar = timeBarController.timeBar
        val timeBarVisible = displayMode != 2
        timeBar.isVisible = timeBarVisible
        if (timeBarVisible) {
            timeBar.isEnabled = isRegularLayout
            timeBar.width = stageWidth
            timeBar.validate()
            timeBar.x = 0f
            timeBar.y = floor(top)
            top += timeBar.height
        }

        // When rewardGranted is set, 90 * scale extra is reserved below the bars; the swipe range
        // leaves out the top inset, e.g. top 300, scale 2, topOffset 24 give hudBottom 480 and
        // range 456.
        val hudBottom = if (AdsState.rewardGranted) 90 * scale + top else top
        hud.setSwipeRange(hudBottom - topOffset)

        // startY and endY hold the next free y on the leading and the trailing column
        var startY = (hudBottom + margin).toInt()
        width

        val folder = inspectorFolderController.inspectorView
        // The folder is attached on the first pass that finds it detached and is left in place
        // afterwards.
        if (folder.parent == null) {
            val index = hud.children.indexOf(underlayContainer)
            DisplayUtil.nestChild(overlayContainer, folder, true, index)
        }
        // The saved folder state is restored only on the first layout.
        if (isFirstLayout) {
            folder.restore()
        }
        folder.isVisible = true
        folder.isEnabled = isRegularLayout
        // The inspector is expanded only when the hud is collapsed and the inspector option is
        // off.
        val inspectorExpanded = hudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.getInspector().setExpanded(inspectorExpanded)
        folder.width = stageWidth
        folder.setMargin(barMargin.toInt())
        folder.validate()
        folder.x = 0f
        folder.y = margin + top
        var bottom = folder.y + folder.height
        var endY: Int
        // In RTL the cursors trade roles: endY takes the slot below the hud and startY moves below
        // the folder, e.g. margin 8 and folder bottom 400 give 408.
        if (rtl) {
            val folderBottom = (margin + bottom).toInt()
            endY = startY
            startY = folderBottom
        } else {
            endY = (margin + bottom).toInt()
        }
        inspectorFolderController.inspectorView.getMiniView().x
        // Outside the collapsed state the folder no longer counts toward the hud height; later
        // items can still raise `bottom`.
        if (!hudVisible) {
            bottom = 0f
        }

        val indicator = timeIndicatorController.timeIndicator
        indicator.isVisible = true
        indicator.isEnabled = isRegularLayout
        indicator.validate()
        indicator.x = floor(barMargin)
        // The indicator shares the folder's top, and the cursor on its side is reset to margin
        // below the indicator rather than raised with max.
        val indicatorY = floor(margin + top)
        indicator.y = indicatorY
        val indicatorBottom = indicatorY + indicator.height
        if (rtl) {
            endY = (margin + indicatorBottom).toInt()
        } else {
            startY = (margin + indicatorBottom).toInt()
        }
        if (indicatorBottom > bottom) {
            bottom = indicatorBottom
        }
        indicator.x
        indicator.width
        // Clouds sit to the right of the indicator with a barMargin gap, at the same y.
        val cloudsX = indicator.x + indicator.width + barMargin
        val cloudsY = indicator.y

        val cloudsHidden = isFullscreen
        val clouds = cloudPanel
        if (clouds != null) {
            clouds.isVisible = !cloudsHidden
            if (!cloudsHidden) {
                clouds.isEnabled = isRegularLayout
                clouds.validate()
                clouds.x = floor(cloudsX)
                clouds.y = cloudsY
                timeIndicatorController.update()
                // The height is set after validate so the panel matches the indicator's height;
                // its cursor only ever moves down, through max.
                clouds.height = indicator.height
                clouds.setTargetY(cloudsY)
                val cloudsBottom = cloudsY + (clouds.height + margin)
                if (rtl) {
                    endY = max(endY, cloudsBottom.toInt())
                } else {
                    startY = max(startY, cloudsBottom.toInt())
                }
                clouds.layoutContent()
                clouds.x
                clouds.width
            }
        }

        val moonCompass = moonCompassController.view
        // The moon compass is attached once.
        if (moonCompass.parent == null) {
            overlayContainer.addChild(moonCompass)
        }
        val centerX = stageWidth / 2f
        val summary = folder.getMiniView()
        // When the bars end above the summary's lower edge plus margin, the compass is centered
        // between the indicator's right edge and summary.x, e.g. 200 and 600 give 400; otherwise
        // it uses the stage center.
        val compassX = if (top < summary.y + summary.height + margin) {
            (timeIndicatorController.timeIndicator.x + timeIndicatorController.timeIndicator.width + barMargin + summary.x - barMargin) / 2f
        } else {
            centerX
        }
        moonCompassController.setPosition(floor(compassX), floor(top))

        actionsContainer.isEnabled = isRegularLayout
        val buttonHidden = isFullscreen
        var button = roundButton
        // The round button is created the first time it is needed outside fullscreen; after that
        // it is only hidden, never removed.
        if (!buttonHidden && button == null) {
            roundButton = createRoundButton(1)
            button = checkNotNull(roundButton)
        }
        button?.isVisible = !buttonHidden

        val radar = radarButton
        // Radar, landscape and report buttons are added only if visible when first found detached;
        // once added they stay in the container.
        if (radar.isVisible && radar.parent == null) {
            actionsContainer.addChild(radar)
        }

        // The warning prompt is created the first time it should show, then kept; nestChild
        // inserts it at the radar button's index or removes it, depending on warningVisible.
        val warningVisible = !(isFullscreen && hudVisible)
        var warning = promptButton
        if (warningVisible && warning == null) {
            warning = WarningButton(view)
            promptButton = warning
        }
        if (warning != null) {
            val index = actionsContainer.children.indexOf(radarButton)
            DisplayUtil.nestChild(actionsContainer, warning, warningVisible, index)
        }

        landscapeButton.run {
            if (isVisible && parent == null) {
                actionsContainer.addChild(this)
            }
        }

        landscapeActionsButton.run {
            // The landscape actions button is added whatever its visibility.
            if (parent == null) {
                actionsContainer.addChild(this)
            }
        }

        reportWeatherButton.run {
            if (isVisible && parent == null) {
                actionsContainer.addChild(this)
            }
        }

        // The actions row shows only with children, displayMode 0, view.mode not 2 and a collapsed
        // hud; it takes the column cursor on its side and pushes that cursor below itself.
        val actionsVisible = actionsContainer.children.isNotEmpty() && displayMode == 0 && view.mode != 2 && hud.isCollapsed
        actionsContainer.isVisible = actionsVisible
        if (actionsVisible) {
            actionsContainer.validate()
            actionsContainer.x = barMargin
            actionsContainer.y = if (rtl) endY.toFloat() else startY.toFloat()
            val actionsBottom = actionsContainer.y + actionsContainer.height + margin
            if (rtl) {
                endY = actionsBottom.toInt()
            } else {
                startY = actionsBottom.toInt()
            }
            if (actionsBottom > bottom) {
                bottom = actionsBottom
            }
        }

        val leftX = barMargin
        val liveContainer = liveButtonController.getContainer()
        val liveButton = liveButtonController.button
        if (liveContainer.parent == null) {
            overlayContainer.addChild(liveContainer)
        }
        liveContainer.validate()
        liveButtonController.setLiveX(if (rtl) (width - liveContainer.width - barMargin).toInt() else leftX.toInt())
        // The normal x parks the live button off the leading edge, e.g. button width 80 and
        // barMargin 16 give -96 in LTR; in RTL it is just past the right edge.
        liveButtonController.setNormalX((if (rtl) width + (4 - barMargin) * scale else -liveButton.width - barMargin).toInt())
        liveButtonController.updateVisibility()
        liveContainer.y = startY.toFloat()
        var nextY = (liveContainer.y + (liveContainer.height + margin)).toInt()
        // endTop keeps the trailing cursor before the precipitation view uses it.
        val endTop = endY.toFloat()
        if (endTop > bottom) {
            bottom = endTop
        }

        // A collapsed live button frees its slot, so the left container starts at the live
        // button's top.
        val leftTop = if (!liveButtonController.isLive) startY.toFloat() else nextY.toFloat()
        if (leftContainer.children.isNotEmpty()) {
            leftContainer.validate()
            leftContainer.x = if (rtl) width - leftContainer.width - barMargin else leftX
            leftContainer.y = leftTop
            leftContainer.height
        }

        // Precipitation is anchored at endTop on the right in LTR and the left in RTL; only in RTL
        // does nextY follow its bottom, so the undo buttons stack beneath it.
        val precipitation = precipitationChanceController.getContainer()
        if (precipitation.isVisible) {
            precipitation.isEnabled = isRegularLayout
            if (precipitation.parent == null) {
                overlayContainer.addChild(precipitation)
            }
            precipitation.validate()
            if (rtl) {
                precipitation.x = barMargin
            } else {
                precipitation.x = width - barMargin - precipitation.width
            }
            precipitation.y = endTop
            val precipitationBottom = precipitation.y + precipitation.height + margin
            if (rtl) {
                nextY = precipitationBottom.toInt()
            }
            if (precipitationBottom > bottom) {
                bottom = precipitationBottom
            }
        }

        // The alert is enabled only with the hud not collapsed and an alert present; when shown it
        // goes at the right, below everything tracked so far.
        fullScreenAlertButton.setEnabledState(!hudVisible && fullScreenAlertButton.getCurrentAlert() != null)
        val alert = fullScreenAlertButton
        val alertVisible = alert.isVisible
        DisplayUtil.nestChild(overlayContainer, alert, true)
        if (alertVisible) {
            alert.validate()
            alert.x = width - alert.width - barMargin
            alert.y = bottom
            alert.validate()
            bottom = alert.y + alert.height
        }

        val undoContainer = landscapeViewButtonsController.container
        // Undo buttons slide between an active x inside the stage and an inactive x just outside
        // it, stacked at nextY.
        if (landscapeViewButtonsController.isActive) {
            if (undoContainer.parent == null) {
                overlayContainer.addChild(undoContainer)
            }
            undoContainer.validate()
            landscapeViewButtonsController.setActiveIndex((if (rtl) width - undoContainer.width - barMargin else leftX).toInt())
            landscapeViewButtonsController.setInactiveIndex((if (rtl) width else -undoContainer.width).toInt())
            val undoTop = nextY.toFloat()
            undoContainer.y = undoTop
            nextY = (undoTop + undoContainer.height + margin).toInt()
            val undoBottom = nextY.toFloat()
            if (undoBottom > bottom) {
                bottom = undoBottom
            }
        }

        val panelsTop = top + margin
        setPanelsTop(panelsTop)
        val infoFlow = infoFlowController.view
        if (infoFlow.parent == null) {
            overlayContainer.addChild(infoFlow)
        }
        infoFlow.isVisible = isRegularLayout
        infoFlowController.topY = panelsTop
        infoFlowController.view.height

        // contentBottom is measured from the folder alone and is used for the notice, the nano
        // monitor and the alarm popup.
        var contentBottom = folder.y + folder.height
        val notice = noticeController.view
        if (notice != null && notice.isVisible) {
            notice.x = 0f
            notice.y = contentBottom
            notice.width = width
            contentBottom += notice.height + margin
        }

        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        if (nanoMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.isVisible = nanoMonitorVisible
        if (nanoMonitorVisible) {
            monitor.validate()
            // The monitor goes at least halfway down the stage, e.g. nextY 300, margin 8 and
            // height 1000 give 500.
            contentBottom = max(nextY + margin, stageHeight / 2f)
            monitor.y = contentBottom
        }

        // The hud height is the lowest tracked bottom.
        hud.setSize(stageWidth, bottom)

        val landscapeContext = game
        val overlayCopyToolbar = manifest.toOverlayCopyrightBar && (landscapeContext == null || landscapeContext is LandscapeActions)
        copyrightBar.isVisible = UiOptions.toShowCopyrightBar && !AppOptions.isMinimalUi() && !AdsState.adPlaying && !AdsState.adsPaused && displayMode == 0
        copyrightBar.setHighlighted(true)
        val insetsPaddingBottom = view.insets.bottom
        val bottomInsetBarVisible = insetsPaddingBottom != 0 && displayMode == 0 && !YoModel.licenseManager.isFree
        DisplayUtil.nestChild(this, bottomInsetBar, bottomInsetBarVisible)
        var bottomInset: Float
        if (bottomInsetBarVisible) {
            val alpha = if (overlayCopyToolbar) copyrightBar.getGradientScale() else 1f
            bottomInsetBar.x = 0f
            bottomInset = insetsPaddingBottom.toFloat()
            bottomInsetBar.y = stageHeight - bottomInset
            bottomInsetBar.setSize(width, bottomInset)
            bottomInsetBar.alpha = alpha
            bottomInsetBar.color = 0x00
        } else {
            bottomInset = 0f
        }

        val bar = copyrightBar
        if (copyrightBar.isVisible) {
            val barHeight = 24 * scale
            // Overlaid, the bar is 60 * scale tall, yet bottomInset grows by the 24 * scale height
            // either way, e.g. scale 2 and inset 40 give bottomInset 88.
            bar.height = if (overlayCopyToolbar) 60 * scale else barHeight
            if (bar.parent == null) {
                addChild(bar)
            }
            bar.isEnabled = isRegularLayout
            bar.width = stageWidth
            bar.validate()
            bar.x = 0f
            bar.y = floor(stageHeight - bar.height - bottomInset)
            bottomInset += barHeight
        }
        // bottomSpace is everything reserved at the foot of the stage, including
        // extraBottomHeight.
        val bottomSpace = bottomInset + extraBottomHeight

        if (alarmPromptController.isShowing) {
            val popup = alarmPromptController.promptView
            if (popup.isVisible) {
                if (popup.parent == null) {
                    addChild(popup)
                }
                if (popup.isVisible) {
                    popup.validate()
                    val popupX = floor(centerX - popup.width / 2f)
                    // The popup sits a quarter of the way into the free space below contentBottom,
                    // at least margin below it: stage 1000, bottomSpace 100, contentBottom 400 and
                    // popup 200 give 475.
                    val popupY = (stageHeight - bottomSpace - contentBottom - popup.height) * 1 / 4f + contentBottom
                    val minY = contentBottom + margin
                    popup.x = popupX
                    popup.y = floor(if (popupY <= minY) minY else popupY)
                }
            } else {
                // A hidden popup is detached from its parent.
                popup.parent?.removeChild(popup)
            }
        }

        // The event box shows only with events enabled in a regular window, is started when first
        // attached, and sits just above bottomSpace.
        val eventBoxVisible = AppOptions.events.isEnabled && window.mode == AppWindow.Mode.REGULAR
        val box = eventBox
        if (eventBoxVisible && box.parent == null) {
            addChild(box)
            eventBox.start()
        }
        box.isVisible = eventBoxVisible
        if (eventBoxVisible) {
            box.validate()
            box.y = 0 + height - bottomSpace - box.height
        }

        val bottomLine = 0 + stageHeight - bottomSpace
        if (bottomContainer.children.isNotEmpty()) {
            bottomContainer.validate()
            // The bottom container sits margin above the reserved bottom space and spans the width
            // minus both bar margins.
            bottomContainer.y = bottomLine - (bottomContainer.height + margin)
            bottomContainer.x = barMargin
            bottomContainer.width = stageWidth - barMargin * 2
        }

        val landscapeView = landscapeNest
        val context = landscapeView.context
        val panelWidth = 219 * scale
        context.panelWidth = panelWidth
        context.panelWidthPx = panelWidth.toInt()
        val fullH = if (displayMode == 0) stageHeight - bottomSpace else stageHeight
        // Quality always follows the height above bottomSpace, whichever bounds are chosen.
        landscapeView.setQuality((stageHeight - bottomSpace).toInt())
        landscapeView.setBounds(0f, 0f, stageWidth, if (!overlayCopyToolbar) fullH else stageHeight)
        landscapeView.clipRect = Rectangle(0f, 0f, landscapeView.width, landscapeView.height)
        game?.setBounds(0f, 0f, stageWidth, fullH)
    }
}
