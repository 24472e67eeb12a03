/*
 * Lays out a phone-sized heads-up display on top of the landscape view, building on LandscapeHud.
 * initPanels creates the panels and controllers and attaches them. onValidate then places every
 * element in one pass. It first stacks elements downward from the top with running y values, then
 * anchors the bottom elements upward from the screen height. The debugLayout flag is recomputed on
 * option changes and drives contentContainer.overlayEnabled, which in turn changes much of the
 * layout. doBeforeChildrenDispose detaches the listeners and controllers that initPanels and
 * onValidate created, but only when panels were created.
 */
package app.devtools

import app.alarm.AlarmPromptController
import app.color.ColorVectors
import config.FeatureFlags
import app.indicators.TemperatureIndicator
import i18n.Localizer
import app.util.AdsState
import app.util.Clock
import app.weather.details.BackgroundSprite
import actions.LandscapeActions
import header.LandscapeHeader
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import theme.attributes.HostView
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

class AppPhoneScreen(view: HostView) : LandscapeHud(view) {
    /**
     * True when any of the four flags holds. updateLayoutState recomputes it from the same flags,
     * and only updateHudVisibility reads it.
     */
    private var debugLayout: Boolean = AppOptions.isDebugEnabled() || MpLogger.rd || AdsState.adPlaying || AdsState.adsPaused
    /**
     * Kept as one instance so the same object can be added in initPanels and removed again during
     * disposal.
     */
    private val optionsListener = OptionsListener()

    /**
     * Undoes initPanels and the lazy creation in onValidate. It runs only when isPanelsCreated is
     * set, and the superclass call comes last.
     */
    override fun doBeforeChildrenDispose() {
        if (isPanelsCreated) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            // Matches the updateListener subscriptions added in initPanels to the precipitation
            // container and actionsContainer.
            precipitationChanceController.getContainer().changeEvent.remove(updateListener)
            precipitationChanceController.stopListening()
            landscapeViewButtonsController.dispose()
            actionsContainer.changeEvent.remove(updateListener)
            landscapeButton.dispose()
            landscapeActionsButton.dispose()
            reportWeatherButton.dispose()
            radarButton.dispose()
            // cloudPanel exists only after a layout pass where it was visible, so it may be null.
            // insetsCallback was added only when the panel was interactive, hence the has() check
            // before removal.
            val cloudPanel = cloudPanel
            if (cloudPanel != null) {
                if (cloudPanel.changeEvent.has(insetsCallback)) {
                    cloudPanel.changeEvent.remove(insetsCallback)
                }
                cloudPanel.dispose()
            }
            // Posted to the same Clock thread controller that initPanels used to subscribe, so
            // subscribe and unsubscribe run on that thread in queue order.
            Clock.threadController().post {
                YoModel.options.onChange.remove(optionsListener)
            }
            // roundButton is also created lazily in onValidate. Clearing the field means a later
            // layout pass would build a new one.
            val roundButton = roundButton
            if (roundButton != null) {
                roundButton.clicked.remove(buttonPressListener)
                this.roundButton = null
            }
            fullScreenAlertButton.onVisibleChange.remove(windowModeCallback)
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Creates each controller and view and attaches them. The addChild order fixes child indexes,
     * and onValidate later reads timeBarContainer's index in contentContainer. The forecast panel
     * is linked to the time bar before either is added to mainContainer.
     */
    override fun initPanels() {
        header = LandscapeHeader(this)
        topBar = TopBar()
        val rectangle = ColorRectangle()
        rectangle.name = "bottomBar"
        bottomInsetBar = rectangle
        forecastPanelController = ForecastPanelController(view)
        timeBarController = TimeBarController(view)
        timeIndicatorController = TimeIndicatorController(this)
        val session = view.momentSession.session
        val backgroundSprite = BackgroundSprite(session)
        val temperatureIndicator = TemperatureIndicator(session)
        inspectorFolderController = InspectorFolderController(this, backgroundSprite, temperatureIndicator)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceView(this)
        precipitationChanceController.getContainer().changeEvent.add(updateListener)
        landscapeViewButtonsController = UndoSaveController(this)
        alarmPromptController = AlarmPromptController(this)
        timeBarContainer = DisplayObjectContainer()
        contentContainer.addChild(timeBarContainer)
        contentContainer.addChild(header)
        contentContainer.addChild(mainContainer)
        val forecastPanel = forecastPanelController.ensureView()
        forecastPanel.timeBar = timeBarController.timeBar
        mainContainer.addChild(forecastPanelController.ensureView())
        mainContainer.addChild(timeBarController.timeBar)
        mainContainer.addChild(timeIndicatorController.timeIndicator)
        landscapeButton = LandscapeButton(this.view)
        reportWeatherButton = ReportWeatherButton(this.view)
        radarButton = RadarButton(this.view)
        mainContainer.addChild(actionsContainer)
        actionsContainer.changeEvent.add(updateListener)
        // Starts hidden and force-hidden. Its visibility changes are reported through
        // windowModeCallback, and onValidate positions it only while visible.
        val warningButton = WarningButton(this.view)
        warningButton.isVisible = false
        warningButton.setForceHidden(true)
        warningButton.onVisibleChange.add(windowModeCallback)
        fullScreenAlertButton = warningButton
        landscapeActionsButton = LandscapeActionsButton(this.view)
        addChild(leftContainer)
        addChild(bottomContainer)
        contentContainer.hudVisible = UiOptions.hud.isVisible
        // The block may run after the screen is disposed, hence the isDisposed check. Subscribing
        // to option changes only after the first updateLayoutState keeps the listener off a
        // disposed screen.
        Clock.threadController().post {
            if (isDisposed) return@post
            updateLayoutState()
            YoModel.options.onChange.add(optionsListener)
        }
    }

    /**
     * The overlay is on only when debugLayout and isRegularLayout are both true. onValidate calls
     * this before reading overlayEnabled.
     */
    private fun updateHudVisibility() {
        contentContainer.overlayEnabled = debugLayout && isRegularLayout
    }

    /**
     * Flushes the Clock queue first so already-posted work runs before the flags are read again.
     * The visibility update is posted and is skipped if the screen has been disposed by then.
     */
    private fun updateLayoutState() {
        Clock.threadController().queue.flush()
        debugLayout = AppOptions.isDebugEnabled() || MpLogger.rd || AdsState.adPlaying || AdsState.adsPaused
        threadController.post {
            if (isDisposed) return@post
            updateHudVisibility()
        }
    }


    /**
     * Single layout pass. dy grows past the top bar, header, forecast panel and time bar to give
     * landscapeY, where the inspector starts. Two columns follow: columnY feeds the live-button
     * stack, and columnLeftY feeds the alert, actions, debug, precipitation and undo stack. These
     * stacks swap sides in RTL. rowBottomY tracks the lowest content edge and sizes
     * contentContainer. rowTopY then accumulates bottom bars, and everything below is anchored at
     * height minus rowTopY.
     */
    override fun onValidate() {
        super.onValidate()
        // Refreshed first so overlayEnabled, read a few lines down, reflects the current flags.
        updateHudVisibility()
        val isRtl = Localizer.isRtl
        val stage = view.stage
        val session = view.momentSession
        val overlayEnabled = contentContainer.overlayEnabled
        val buffers = stage.buffers
        val density = buffers.density
        val manifest =
            landscape.requireInfo().manifest
        val width = width
        val height = height
        // A NaN or zero size, such as before the first measurement, is logged and the whole pass
        // is skipped, leaving the previous positions.
        if (width.isNaN() || height.isNaN() || width == 0f || height == 0f) {
            severe("AppPhoneScreen.doLayout(), width=$width, height=$height")
            return
        }
        // Holds the top inset. It is used as the top bar height, the header offset and the
        // contentOffset correction.
        val bottomInset = view.insets.top
        val glassPanel = glassPanel
        if (glassPanel.parent != null) {
            glassPanel.setSize(width, height)
        }
        val topBar = topBar
        // The top bar appears only in landscape with a nonzero inset. For example, a landscape
        // inset of 24 moves dy to 24.
        val topBarVisible = !stage.isPortrait && bottomInset != 0f
        DisplayUtil.nestChild(contentContainer, topBar, topBarVisible)
        var dy = 0f
        if (topBarVisible) {
            topBar.x = 0f
            topBar.y = 0f
            topBar.setSize(width, bottomInset)
            dy += bottomInset
        }
        val landscapeHeader = header
        header.setOffsetY(bottomInset)
        // Header height is floor(inset + 56 * density). With inset 24 and density 2, that is
        // floor(24 + 112) = 136, and dy grows by that amount.
        val headerVisible = stage.isPortrait && displayMode != 2
        landscapeHeader.isVisible = headerVisible
        if (headerVisible) {
            landscapeHeader.x = 0f
            landscapeHeader.y = Math.floor(dy.toDouble()).toFloat()
            landscapeHeader.setSize(width, Math.floor(bottomInset + density.toDouble() * 56).toFloat())
            dy += landscapeHeader.height
        }
        // Width is set before validate so the panel's height is computed for this width before
        // that height is added to dy.
        val forecastPanelVisible = displayMode !== 2
        val forecastPanel = forecastPanelController.ensureView()
        forecastPanel.isVisible = forecastPanelVisible
        if (forecastPanelVisible) {
            forecastPanel.isEnabled = isRegularLayout
            forecastPanelController.view.useFixedLayout = stage.isPortrait
            forecastPanel.width = width
            forecastPanel.validate()
            forecastPanel.x = 0f
            forecastPanel.y = Math.floor(dy.toDouble()).toFloat()
            dy += forecastPanel.height
        }
        // The time bar shows only in portrait outside display mode 2 and is stacked right under
        // the forecast panel.
        val timeBarVisible = stage.isPortrait && displayMode != 2
        val timeBar = timeBarController.timeBar
        timeBar.isVisible = timeBarVisible
        if (timeBarVisible) {
            timeBar.isEnabled = isRegularLayout
            timeBar.width = width
            timeBar.validate()
            timeBar.x = 0f
            timeBar.y = Math.floor(dy.toDouble()).toFloat()
            dy += timeBar.height
        }
        var landscapeY = dy
        // In display mode 2 the inspector start ignores dy. For example, height 1600 and width 720
        // give landscapeY 880.
        if (displayMode == 2) {
            landscapeY = height - width
        }
        // Captures landscapeY before the inspector may move it. The hud offset below is based on
        // this value.
        val shapeY = landscapeY.toInt()
        var columnY = (landscapeY + margin).toInt()
        val inspector = inspectorFolderController.inspectorView
        if (inspector.parent == null) {
            // Uses timeBarContainer's index within contentContainer as the insertion index for
            // mainContainer.
            val index = this.contentContainer.children.indexOf(timeBarContainer)
            DisplayUtil.nestChild(mainContainer, inspector, true, index)
        }
        if (forceRedraw) {
            inspector.refresh()
        }
        inspector.isVisible = true
        inspector.isEnabled = isRegularLayout
        // The inspector is interactive only when enabled, outside display mode 2, and either
        // without overlay or in portrait.
        inspector.isInteractive = (!overlayEnabled || stage.isPortrait) && displayMode != 2 && inspector.isEnabled
        val momentView = inspector.getFullView()
        momentView.isOverlayEnabled = displayMode !== 2
        momentView.validate()
        // The temperature indicator expands only in portrait with the overlay on and display mode
        // 0.
        val expand = stage.isPortrait && overlayEnabled && displayMode === 0
        val temperatureIndicator = inspectorFolderController.getTemperatureIndicator()
        temperatureIndicator.expanded = expand
        temperatureIndicator.validate()
        inspector.width = width
        inspector.setMargin(barMargin.toInt())
        inspector.validate()
        inspector.x = 0f
        inspector.y = landscapeY + margin
        val inspectorBottom = inspector.y + inspector.height
        // Outside full mode, the columns and landscapeY move to the inspector's bottom. landscapeY
        // later becomes the refresh switch's target y.
        if (!inspector.getFullMode()) {
            columnY = (margin + inspectorBottom).toInt()
            landscapeY = inspectorBottom
        }
        // With rewardGranted, the offset grows by 150 dp in portrait or 120 dp in landscape. For
        // example, shapeY 400 and density 2 in portrait give 700, and contentOffset becomes 700
        // minus the inset.
        val hudYOffset = if (AdsState.rewardGranted) {
            shapeY + ((if (stage.isPortrait) 150 else 120) * density).toInt()
        } else {
            shapeY
        }
        contentContainer.contentOffset = hudYOffset - bottomInset
        var rowBottom = inspectorBottom.toInt()
        var rowBottomY = rowBottom.toFloat()
        var columnLeftY: Int
        // RTL keeps the earlier columnY for the alert and actions stack and pushes the live stack
        // to at least the inspector's bottom plus margin. LTR starts the alert and actions stack
        // below the inspector.
        if (isRtl) {
            val max = Math.max(columnY, (inspectorBottom + margin).toInt())
            columnLeftY = columnY
            columnY = max
        } else {
            columnLeftY = (inspectorBottom + margin).toInt()
        }
        val timeIndicator = timeIndicatorController.timeIndicator
        timeIndicator.isVisible = true
        timeIndicator.isEnabled = isRegularLayout
        timeIndicator.validate()
        var rowXStart = barMargin
        val rowLeftY: Float
        // In full mode the time indicator starts at the top of the live column, and its bottom can
        // lower rowBottom. Otherwise it sits at dy + margin.
        if (inspector.getFullMode()) {
            rowLeftY = if (isRtl) columnLeftY.toFloat() else columnY.toFloat()
            rowBottom = (rowLeftY + timeIndicator.height).toInt()
            val rowBottomF = rowBottom.toFloat()
            if (rowBottomF > rowBottomY) {
                rowBottomY = rowBottomF
            }
        } else {
            rowLeftY = dy + margin
        }
        // With the overlay on outside full mode, the indicator moves off the left edge. For
        // example, width 100 and density 2 give x = -160. Otherwise the column under it is pushed
        // below rowBottom + margin.
        if (overlayEnabled && !inspector.getFullMode()) {
            rowXStart = -timeIndicator.width - 30 * density
        } else if (isRtl) {
            columnLeftY = Math.max(columnLeftY, (rowBottom + margin).toInt())
        } else {
            columnY = (rowBottom + margin).toInt()
        }
        timeIndicator.x = rowXStart.toInt().toFloat()
        timeIndicator.y = rowLeftY.toInt().toFloat()
        timeIndicator.validate()
        // Shown in display mode 2 or in landscape. The panel is created once with radius 20 *
        // density and is interactive only in mode 0; only then is insetsCallback subscribed.
        val cloudPanelVisible = displayMode == 2 || !stage.isPortrait
        if (cloudPanelVisible && this.cloudPanel == null) {
            val cloudPanel = CloudPanel(view)
            cloudPanel.radius = 20 * density
            cloudPanel.isInteractive = displayMode == 0
            if (cloudPanel.isInteractive) {
                cloudPanel.changeEvent.add(insetsCallback)
            }
            mainContainer.addChild(cloudPanel)
            this.cloudPanel = cloudPanel
        }
        // Placed right of the time indicator at the same y, except in mode 2, where it starts at
        // barMargin below rowBottom.
        var cloudX = timeIndicator.x + timeIndicator.width + barMargin
        var cloudY = timeIndicator.y
        if (displayMode === 2) {
            cloudX = barMargin
            cloudY = margin + rowBottom
        }
        val cloudPanel = cloudPanel
        if (cloudPanel != null) {
            cloudPanel.isVisible = cloudPanelVisible
            if (cloudPanelVisible) {
                cloudPanel.isEnabled = isRegularLayout
                val cloudPanelController = checkNotNull(this.cloudPanel)
                // Height is 38 dp in mode 2, otherwise equal to the time indicator's height. The
                // small font is used in landscape or mode 2, and content is re-laid out only when
                // the font actually changes.
                cloudPanel.height = if (displayMode == 2) 38 * density else timeIndicator.height
                val textField = cloudPanelController.getLabel()
                val control = checkNotNull(buffers.rootControl)
                var fontStyle = control.mediumFontStyle
                if (!stage.isPortrait || displayMode == 2) {
                    fontStyle = control.smallFontStyle
                }
                if (textField.fontStyle != fontStyle) {
                    textField.fontStyle = fontStyle
                    cloudPanelController.layoutContent()
                }
                cloudPanel.validate()
                cloudPanel.x = Math.floor(cloudX.toDouble()).toFloat()
                cloudPanel.y = cloudY
                cloudPanelController.setTargetY(cloudY)
                // cloudY moves past the panel and pushes down the live-button column and
                // rowBottomY.
                cloudY += cloudPanel.height + margin
                if (isRtl) {
                    columnLeftY = Math.max(columnLeftY, cloudY.toInt())
                } else {
                    columnY = Math.max(columnY, cloudY.toInt())
                }
                if (cloudY > rowBottomY) {
                    rowBottomY = cloudY
                }
                cloudPanel.validate()
            }
        }
        val alertButton = fullScreenAlertButton
        // Enabled only without the overlay and for a minor alert. The button is always nested but
        // is placed only while visible, at the right edge of the alert and actions column.
        alertButton.setEnabledState(!overlayEnabled && alertButton.isMinorAlert())
        val alertButton2 = fullScreenAlertButton
        val visible = alertButton2.isVisible
        DisplayUtil.nestChild(mainContainer, alertButton2, true)
        if (visible) {
            val localAlertButton = fullScreenAlertButton
            localAlertButton.validate()
            localAlertButton.x = width - localAlertButton.width - barMargin
            localAlertButton.y = columnLeftY.toFloat()
            columnLeftY = (localAlertButton.y + localAlertButton.height + margin).toInt()
        }
        val refreshSwitchView = refreshSwitchController.ensureView()
        if (refreshSwitchView.parent == null) {
            mainContainer.addChild(refreshSwitchView)
        }
        // dx is half the width. It centres the refresh switch here and the alarm prompt further
        // down.
        val dx = width / 2
        refreshSwitchController.setTargetPosition(dx.toInt().toFloat(), landscapeY)
        // The side bar is created once, in mode 2 while the session is unlocked. It sits margin
        // below rowBottomY and extends rowBottomY by its height.
        val sideBarVisible = displayMode == 2 && !session.session.isLocked()
        if (sideBarVisible && this.sideBar == null) {
            val button = WeatherForecastButton()
            mainContainer.addChild(button)
            this.sideBar = button
        }
        val sideBar = this.sideBar
        if (sideBar != null) {
            sideBar.isVisible = sideBarVisible
            if (sideBarVisible) {
                val barX = barMargin
                val y = Math.floor(rowBottomY.toDouble() + margin).toFloat()
                sideBar.validate()
                sideBar.x = Math.floor(barX.toDouble()).toFloat()
                sideBar.y = y
                rowBottomY = y + sideBar.height
                sideBar.validate()
            }
        }
        val liveX = barMargin
        val liveButtonContainer = liveButtonController.getContainer()
        val liveButton = liveButtonController.button
        if (liveButtonContainer.parent == null) {
            mainContainer.addChild(liveButtonContainer)
        }
        liveButtonContainer.validate()
        // Live x is barMargin, or the right edge in RTL. The normal x lies 3 dp past the edge. For
        // example, width 720, button width 100 and density 2 give -106 in LTR and 726 in RTL.
        liveButtonController.setLiveX((if (isRtl) width - liveButton.width - barMargin else liveX).toInt())
        liveButtonController.setNormalX((if (isRtl) width + 3 * density else -liveButton.width - 3 * density).toInt())
        liveButtonController.getContainer().validate()
        // The live container sits at columnY. liveBottomY is its bottom plus margin, truncated to
        // a whole pixel.
        var liveBottomY = columnY.toFloat()
        liveButtonContainer.y = liveBottomY.toInt().toFloat()
        liveBottomY = (liveBottomY + (liveButtonContainer.height + margin)).toInt().toFloat()
        if (liveBottomY > rowBottomY) {
            rowBottomY = liveBottomY
        }
        // leftContainer goes under the live button on the same side. Its bottom becomes
        // contentBottomY in landscape.
        val bottomContainer1 = leftContainer
        liveButtonController.updateVisibility()
        val leftBottomY: Float
        if (!leftContainer.children.isEmpty()) {
            bottomContainer1.validate()
            bottomContainer1.x = if (isRtl) width - bottomContainer1.width - barMargin else liveX
            bottomContainer1.y = liveBottomY
            leftBottomY = bottomContainer1.height + margin + liveBottomY
        } else {
            leftBottomY = liveBottomY
        }
        actionsContainer.isEnabled = isRegularLayout
        // The debug overlay joins actionsContainer only when rd is set and no ad is playing;
        // nothing here removes it.
        if (MpLogger.rd && !AdsState.adPlaying) {
            val debugOverlay = debugOverlay
            if (debugOverlay.parent == null) {
                actionsContainer.addChild(debugOverlay)
            }
        }
        // The prompt button is created only in landscape and inserted before landscapeButton.
        // nestChild receives true only in landscape.
        val promptVisible = stage.isPortrait
        val promptVisible2 = !promptVisible
        var promptButton = promptButton
        if (!promptVisible && promptButton == null) {
            promptButton = WarningButton(view)
            this.promptButton = promptButton
        }
        if (promptButton != null) {
            val index = actionsContainer.children.indexOf(landscapeButton)
            DisplayUtil.nestChild(actionsContainer, promptButton, promptVisible2, index)
        }
        // The landscape buttons are attached once. The report and radar buttons are attached only
        // if visible when this pass runs.
        val landscapeButton = landscapeButton
        if (landscapeButton.parent == null) {
            actionsContainer.addChild(landscapeButton)
        }
        val landscapeActionsButton = landscapeActionsButton
        if (landscapeActionsButton.parent == null) {
            actionsContainer.addChild(landscapeActionsButton)
        }
        val reportButton = reportWeatherButton
        if (reportButton.isVisible && reportButton.parent == null) {
            actionsContainer.addChild(reportButton)
        }
        val radarButton = radarButton
        if (radarButton.isVisible && radarButton.parent == null) {
            actionsContainer.addChild(radarButton)
        }
        // The round button is created on the first landscape pass, then kept and shown only in
        // landscape.
        val roundButtonVisible = stage.isPortrait
        val roundButtonVisible2 = !roundButtonVisible
        var roundButton = roundButton
        if (!roundButtonVisible && roundButton == null) {
            this.roundButton = createRoundButton(2)
            roundButton = checkNotNull(this.roundButton)
        }
        if (roundButton != null) {
            roundButton.isVisible = roundButtonVisible2
        }
        val actionsContainer1 = actionsContainer
        // Actions show only with children, display mode 0 and view.mode other than 2, on the side
        // opposite the live button. They advance the column only while the overlay is on.
        val actionsVisible = !actionsContainer1.children.isEmpty() && displayMode == 0 && view.mode != 2
        actionsContainer1.isVisible = actionsVisible
        if (actionsVisible) {
            actionsContainer1.validate()
            actionsContainer1.x = if (isRtl) liveX else width - actionsContainer1.width - barMargin
            actionsContainer1.y = columnLeftY.toFloat()
            if (contentContainer.overlayEnabled) {
                columnLeftY = (actionsContainer1.y + actionsContainer1.height + margin).toInt()
                if (columnLeftY.toFloat() > rowBottomY) {
                    rowBottomY = columnLeftY.toFloat()
                }
            }
        }
        // The debug panel spans the full width at the column's current y and advances it.
        val controller = debugPanelController
        val panel = controller.debugPanel
        if (panel != null) {
            if (panel.isVisible) {
                panel.x = 0f
                panel.y = columnLeftY.toFloat()
                panel.width = width
                columnLeftY += (panel.height + margin).toInt()
                if (columnLeftY.toFloat() > rowBottomY) {
                    rowBottomY = columnLeftY.toFloat()
                }
            }
        }
        // The precipitation view uses the same column as the actions, mirrored in RTL.
        val precipitationContainer = precipitationChanceController.getContainer()
        if (precipitationContainer.isVisible) {
            precipitationContainer.isEnabled = isRegularLayout
            if (precipitationContainer.parent == null) {
                mainContainer.addChild(precipitationContainer)
            }
            precipitationContainer.validate()
            precipitationContainer.x = (if (isRtl) liveX.toInt() else (width - precipitationContainer.width - barMargin).toInt()).toInt().toFloat()
            precipitationContainer.y = columnLeftY.toFloat()
            columnLeftY = (columnLeftY + (precipitationContainer.height + margin)).toInt()
            if (columnLeftY.toFloat() > rowBottomY) {
                rowBottomY = columnLeftY.toFloat()
            }
        }
        // The undo and redo container gets an on-screen x and an off-screen x: past the right edge
        // in LTR, or its negative width in RTL. It does not advance columnLeftY.
        val undoRedoButtonContainer = landscapeViewButtonsController.container
        if (landscapeViewButtonsController.isActive) {
            if (undoRedoButtonContainer.parent == null) {
                mainContainer.addChild(undoRedoButtonContainer)
            }
            undoRedoButtonContainer.validate()
            landscapeViewButtonsController.setActiveIndex((if (!isRtl) width - undoRedoButtonContainer.width - barMargin else liveX).toInt())
            landscapeViewButtonsController.setInactiveIndex((if (isRtl) -undoRedoButtonContainer.width else width).toInt())
            undoRedoButtonContainer.y = columnLeftY.toFloat()
            val undoRedoButtonsY = (undoRedoButtonContainer.y + undoRedoButtonContainer.height + margin).toInt().toFloat()
            if (undoRedoButtonsY > rowBottomY) {
                rowBottomY = undoRedoButtonsY
            }
        }
        // In landscape, content ends under the left stack. In portrait it ends at the lowest
        // element recorded in rowBottomY.
        if (!stage.isPortrait) {
            contentBottomY = leftBottomY
        }
        if (stage.isPortrait) {
            contentBottomY = rowBottomY
        }
        val eventBoxY = contentBottomY
        val infoFlow = infoFlowController.view
        if (infoFlow.parent == null) {
            mainContainer.addChild(infoFlow)
        }
        infoFlow.isVisible = isRegularLayout
        // Info flow starts at contentBottomY, and infoFlowY is its bottom. With the nano monitor
        // visible, infoFlowY becomes max(liveBottomY + margin, height / 2).
        infoFlowController.topY = eventBoxY
        var infoFlowY = (eventBoxY + infoFlowController.view.height).toFloat()
        val tooltip = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        if (tooltip && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = tooltip
        if (tooltip) {
            nanoMonitor.validate()
            infoFlowY = Math.max(liveBottomY + margin, height / 2)
            nanoMonitor.y = infoFlowY
        }
        // Only the height comes from rowBottomY. The bottom elements below are placed against the
        // full height instead.
        contentContainer.setSize(width, rowBottomY)
        val currentChild = game
        // hasCopyrightBar needs the manifest flag and either no game or a LandscapeActions game.
        // It affects highlighting, bar height, the nav bar's alpha and the background's bounds.
        val hasCopyrightBar = manifest.toOverlayCopyrightBar && (currentChild == null || currentChild is LandscapeActions)
        copyrightBar.isVisible = stage.isPortrait && UiOptions.toShowCopyrightBar && !AppOptions.isPremium() && !AdsState.adPlaying && !AdsState.adsPaused && displayMode === 0
        copyrightBar.setHighlighted(hasCopyrightBar)
        val navBarHeight = view.insets.bottom
        // The nav bar backdrop shows with a nonzero bottom inset, display mode 0 and a non-free
        // license. rowTopY starts at that inset height.
        val bottomInsetVisible = navBarHeight != 0 && displayMode === 0 && !YoModel.licenseManager.isFree
        DisplayUtil.nestChild(this, bottomInsetBar, bottomInsetVisible)
        var rowTopY = 0f
        if (bottomInsetVisible) {
            val alpha = if (hasCopyrightBar) copyrightBar.getGradientScale() else 1f
            val rectangle = bottomInsetBar
            rectangle.x = 0f
            rowTopY = navBarHeight.toFloat()
            rectangle.y = height - rowTopY
            rectangle.setSize(width, rowTopY)
            rectangle.alpha = alpha
            rectangle.color = 0
        }
        val copyrightBar1 = copyrightBar
        if (copyrightBar1.isVisible) {
            // The bar is 60 dp tall when highlighted, else 20 dp, and sits above the nav bar.
            // rowTopY grows by 20 dp in both cases.
            val copyrightHeight = 20 * density
            copyrightBar1.height = if (hasCopyrightBar) 60 * density else copyrightHeight
            if (copyrightBar1.parent == null) {
                addChild(copyrightBar1)
            }
            copyrightBar1.isEnabled = isRegularLayout
            copyrightBar1.width = width
            copyrightBar1.validate()
            copyrightBar1.x = 0f
            copyrightBar1.y = Math.floor((height - copyrightBar1.height - rowTopY).toDouble()).toFloat()
            rowTopY += copyrightHeight
        }
        val prompt = alarmPromptController
        rowTopY += extraBottomHeight
        if (prompt.isShowing) {
            val promptView = prompt.promptView
            if (promptView.isVisible) {
                if (promptView.parent == null) {
                    this.addChild(promptView)
                }
                if (promptView.isVisible) {
                    promptView.validate()
                    val promptX = (dx - promptView.width / 2).toInt().toFloat()
                    // The prompt sits a quarter of the way into the free space below infoFlowY,
                    // and at least margin below it. For example, height 1600, rowTopY 100,
                    // infoFlowY 800 and prompt height 200 give 125 + 800 = 925.
                    var promptY = (height - rowTopY - infoFlowY - promptView.height) * 1 / 4 + infoFlowY
                    if (promptY <= infoFlowY + margin) {
                        promptY = infoFlowY + margin
                    }
                    promptView.x = promptX
                    promptView.y = promptY.toInt().toFloat()
                }
            } else {
                // A prompt that is showing but not visible is detached rather than laid out.
                val parent = promptView.parent
                parent?.removeChild(promptView)
            }
        }
        // insetTopY is 0, so bottomY is height minus rowTopY. The event box and bottomContainer
        // hang upward from bottomY.
        val insetTopY = 0f
        val bottomY = insetTopY + height - rowTopY
        val eventBox = this.eventBox
        // The event box is hidden when the feature flag is on in landscape, when notifications are
        // off, or outside the regular layout. start runs only when it is first attached.
        val eventBoxVisible = !(FeatureFlags.isEventBoxEnabled() && !stage.isPortrait || !AppOptions.notifications.isEnabled || !this.isRegularLayout)
        if (eventBoxVisible && eventBox.parent == null) {
            this.addChild(eventBox)
            this.eventBox.start()
        }
        eventBox.isVisible = eventBoxVisible
        if (eventBoxVisible) {
            eventBox.validate()
            eventBox.y = bottomY - eventBox.height
        }
        val bottomContainer = bottomContainer
        if (!bottomContainer.children.isEmpty()) {
            bottomContainer.validate()
            bottomContainer.y = bottomY - (bottomContainer.height + margin)
            bottomContainer.x = barMargin
            bottomContainer.width = width - 2 * barMargin
        }
        // The fade offset is 260 dp in portrait and 0 in landscape. The hud max height is always
        // 273 dp.
        val frameFade = if (stage.isPortrait) 260 * density else 0f
        val landscapeView = landscapeView
        landscapeView.fadeOffset = frameFade
        landscapeView.hudMaxHeight = (273 * density).toInt()
        val landscapeBackground = landscapeController.nest
        val landscapeWidth = this.width - insetTopY
        var landscapeHeight = height.toInt().toFloat() - 2 * insetTopY
        // Only display mode 0 shortens the landscape by rowTopY. With hasCopyrightBar the
        // background still spans the full height, and its clip matches its own validated size.
        if (displayMode == 0) {
            landscapeHeight -= rowTopY
        }
        landscapeBackground.setQuality((height - rowTopY).toInt())
        landscapeBackground.setBounds(insetTopY + insetTopY, insetTopY + insetTopY, landscapeWidth, if (!hasCopyrightBar) landscapeHeight else height)
        landscapeBackground.validate()
        landscapeBackground.clipRect = Rectangle(0f, 0f, landscapeBackground.width, landscapeBackground.height)
        // Drains queued work before the game gets its bounds.
        threadController.queue.flush()
        val game = game
        game?.setBounds(0f, 0f, landscapeWidth, landscapeHeight)
        val cover = this.gradientCover
        // The gradient cover accompanies the event box. It is 82 dp tall with back color 0 at
        // alpha 1 and aligned to the background's bottom edge.
        DisplayUtil.nestChild(this, cover, eventBoxVisible)
        if (eventBoxVisible) {
            val coverHeight = 82 * density
            ColorVectors.setBackColor(cover.requestColorTransform(), 0, 1f)
            cover.applyColorTransform()
            cover.setSize(width.toInt(), coverHeight.toInt())
            cover.x = 0f
            cover.y = landscapeBackground.y + landscapeBackground.height - coverHeight
        }
    }

    /**
     * On any options change, recomputes the layout flags and queues finishLayout. Events arriving
     * after disposal are ignored.
     */
    private inner class OptionsListener : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            if (isDisposed) return
            updateLayoutState()
            threadController.enqueue { finishLayout() }
        }
    }
}
