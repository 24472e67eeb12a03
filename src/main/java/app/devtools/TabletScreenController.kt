/*
 * A tablet HUD controller that builds its panels once and lays them out again on each validation.
 * initPanels creates the controllers and a horizontal row of buttons; the egg and menu buttons
 * exist only when MpLogger.rd is set. onValidate stacks the forecast, time bar, inspector, button
 * row, time indicator, precipitation and live panels from the top down, keeping a running y and
 * the lowest bottom edge, then sizes the hud to that bottom. Option changes post
 * scheduleValidation. onHudTransitionProgress uses positions that onValidate stores, and
 * doBeforeChildrenDispose detaches listeners and disposes controllers before the base class runs.
 */
package app.devtools

import app.dpi.LandscapeStage
import app.geometry.Vec2
import app.geometry3.HorizontalLayout
import i18n.Localizer
import app.weather.cards.MomentInspector
import app.ui.control.RsButton
import app.util.Clock
import config.FeatureFlags
import app.indicators.TimeIndicator as LocationPanel
import app.indicators.TemperatureIndicator
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.ui.LayoutContainer
import theme.attributes.HostView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

class TabletScreenController(view: HostView) : LandscapeHud(view) {

    /**
     * Each margin is the larger of 8 * density and the 2.5% padding, truncated. Example: density 2
     * and width 1280 give 16 against 32, so sideMargin = 32.
     */
    private var sideMargin = 0
    private var topMargin = 0
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * The shown and hidden positions are written by onValidate and read by
     * onHudTransitionProgress.
     */
    private var tvButtonsX: Float = 0f
    private var tvButtonsHiddenX: Float = 0f
    private var locationShownY: Float = 0f
    private var locationHiddenY: Float = 0f
    /**
     * Stays null unless MpLogger.rd was set when initPanels ran.
     */
    var eggButton: RsButton? = null
        private set
    private var homeButton: TvHomeButton? = null
    private val padding = Vec2(0f, 0f)

    /**
     * Validation is posted to threadController instead of running inside the change event.
     */
    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.post { scheduleValidation() }
        }
    }

    private fun addOptionsListener() {
        YoModel.options.onChange.addListener(optionsListener)
    }

    private fun removeOptionsListener() {
        YoModel.options.onChange.removeListener(optionsListener)
    }

    /**
     * The cloud panel's listener is removed before it is disposed, and the field is nulled so that
     * nothing reaches the disposed panel.
     */
    override fun doBeforeChildrenDispose() {
        cloudPanel?.let {
            it.changeEvent.remove(updateListener)
            it.dispose()
            cloudPanel = null
        }
        homeButton?.clicked?.remove(landscapeSwitchListener)
        forecastPanelController.dispose()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()
        precipitationChanceController.getContainer().changeEvent.remove(insetsCallback)
        precipitationChanceController.stopListening()
        // The listener is removed by a posted task, so it runs after this method returns, on the
        // same thread that added it.
        Clock.threadController().post { removeOptionsListener() }
        super.doBeforeChildrenDispose()
    }

    /**
     * Progress 0 is hidden and 1 is shown. Example: hidden x -300, shown x 32 and progress 0.5
     * give -300 + 332 * 0.5 = -134. tvButtons is lateinit, so this must not run before initPanels.
     */
    override fun onHudTransitionProgress(progress: Float) {
        super.onHudTransitionProgress(progress)
        tvButtons.x = tvButtonsHiddenX + (tvButtonsX - tvButtonsHiddenX) * progress
        timeIndicatorController.timeIndicator.y = locationHiddenY + (locationShownY - locationHiddenY) * progress
    }

    private val reloadListener = ReloadClickListener(view)

    /**
     * Reloads the window on the main thread, not inside the click callback.
     */
    class ReloadClickListener(private val view: HostView) : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.mainThread().post {
                view.window.reload()
            }
        }
    }

    override fun initPanels() {
        val view = requireStage()
        hud.setExplicitSize(true)
        val scalar = view.buffers.density
        // Screen padding is 2.5% of each screen dimension
        padding.values[0] = view.getWidth() * 0.025f
        padding.values[1] = view.getHeight() * 0.025f
        val margin = 8 * scalar
        // barMargin and margin are kept as floats; only sideMargin and topMargin are rounded down
        // to Int.
        barMargin = margin
        this.margin = margin
        sideMargin = margin.coerceAtLeast(padding.values[0]).toInt()
        topMargin = margin.coerceAtLeast(padding.values[1]).toInt()
        timeBarController = TimeBarController(this.view)
        timeIndicatorController = TimeIndicatorController(this)
        val momentModel = this.view.momentSession.session
        // The inspector is made active and interactive before it goes into the folder controller
        // together with a temperature indicator.
        this.inspectorFolderController = (InspectorFolderController(this, MomentInspector(momentModel).apply {
            active = true
            isInteractive = true
        }, TemperatureIndicator(momentModel)))
        this.infoFlowController = InfoFlowController(this)
        this.liveButtonController = LiveButtonController(this)
        this.precipitationChanceController = PrecipitationChanceView(this)
        this.precipitationChanceController.getContainer().changeEvent.add(insetsCallback)
        // underlayContainer goes into hud before the other panels, and onValidate inserts the
        // inspector at its index.
        this.underlayContainer = DisplayObjectContainer()
        hud.addChild(underlayContainer)
        hud.addChild(timeBarController.timeBar)
        forecastPanelController = ForecastPanelController(this.view)
        // The forecast view is linked to the time bar before either is added to the hud.
        forecastPanelController.ensureView().setLinkedView(timeBarController.timeBar)
        hud.addChild(forecastPanelController.ensureView())
        forecastPanelController.itemsPanel().run {
            isHorizontal = true
            padding = (10 * scalar).toInt()
            borderSize = 0
            isScrollEnabled = false
        }

        // onValidate casts tvButtons to LayoutContainer, so this must stay a LayoutContainer.
        tvButtons = LayoutContainer(HorizontalLayout().apply {
            setPadding(margin)
            gap = 2f
        })
        hud.addChild(tvButtons)
        val atlas = LandscapeStage.getInstance().requireRoot

        // In mode 2 the whole row is hidden, and each button below also hides itself.
        tvButtons.isVisible = this.view.mode != 2
        this.landscapeButton = LandscapeButton(this.view)
        val landscapeButton = landscapeButton
        tvButtons.addChild(landscapeButton)
        if (this@TabletScreenController.view.mode == 2) {
            landscapeButton.isVisible = false
        }
        landscapeButton.clicked.add(locationListener)

        RsButton().apply {
            setSkinName("round-button")
            initialize()
            setIcon(TextureSprite(atlas.getRegionOrThrow("reload")))
            setPressArea(hudReadConflict)
            tvButtons.addChild(this)
            if (this@TabletScreenController.view.mode == 2) {
                this.isVisible = false
            }
            clicked.add(reloadListener)
        }

        RsButton().apply {
            setSkinName("round-button")
            initialize()
            setIcon(TextureSprite(atlas.getRegionOrThrow("tv-settings")))
            setPressArea(hudReadConflict)
            tvButtons.addChild(this)
            if (this@TabletScreenController.view.mode == 2) {
                this.isVisible = false
            }
            clicked.add(settingsListener)
        }
        // 53 * density is used as the height of the cloud panel and the home button; at density 2
        // that is 106.
        val buttonWidth = 53 * scalar

        CloudPanel(this.view).apply {
            this.height = buttonWidth
            // In mode 2 the cloud panel stays in the row but takes no input.
            isInteractive = this@TabletScreenController.view.mode != 2
            setMinWidth(100 * scalar)
            changeEvent.add(updateListener)
            tvButtons.addChild(this)
            this@TabletScreenController.cloudPanel = this
        }

        val weatherIdentButton = TvHomeButton(this.view)
        homeButton = weatherIdentButton
        weatherIdentButton.apply {
            this.height = buttonWidth
            iconWidth = 16 * scalar
            clicked.add(landscapeSwitchListener)
            homeButton = this
            tvButtons.addChild(this)
        }

        // The egg and menu buttons are added only when MpLogger.rd is set, after the home button.
        if (MpLogger.rd) {
            RsButton().apply {
                setSkinName("round-button")
                initialize()
                setIcon(TextureSprite(atlas.getRegionOrThrow("egg")))
                setPressArea(hudReadConflict)
                tvButtons.addChild(this)
                if (this@TabletScreenController.view.mode == 2) {
                    this.isVisible = false
                }
                clicked.add(eggListener)
                eggButton = this
            }

            RsButton().apply {
                setSkinName("round-button")
                initialize()
                setIcon(TextureSprite(atlas.getRegionOrThrow("ic_more_vert_white_24dp")))
                setPressArea(hudReadConflict)
                tvButtons.addChild(this)
                if (this@TabletScreenController.view.mode == 2) {
                    this.isVisible = false
                }
                clicked.add(menuListener)
            }
        }
        hud.addChild(timeIndicatorController.timeIndicator)
        // 0 means the hud option is visible, so the swipe panel starts open exactly when the hud
        // is shown.
        val hudState = if (!UiOptions.hud.isVisible) 1 else 0
        hud.setSwipeOpen(hudState == 0)
        // Posted to the same threadController that later removes the listener.
        Clock.threadController().post { addOptionsListener() }
    }

    class SettingsClickListener(private val view: HostView) : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.threadController().post { this.view.getNavigator().openSettings() }
        }

    }

    class LocationSelectListener(private val view: HostView) : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            // A null resolved id throws at once in the click handler, before any work is posted.
            val locationId = this.view.momentSession.model.getResolvedId() ?: throw IllegalStateException("Required value was null.")
            Clock.threadController().post {
                // The landscape id is resolved inside the posted task, not at click time.
                val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                this.view.window.openLandscapeOrganizer(landscapeId, HashMap<String, Any>(), null)
            }
        }
    }

    private val settingsListener = SettingsClickListener(view)

    class MenuClickListener(val view: HostView) : ChangeListener<RsButton> {

        override fun onEvent(value: RsButton) {
            Clock.threadController().post {
                view.actionHandler.showActionsMenu(view.screen.actionsMenuMode)
            }
        }

    }

    private val locationListener = LocationSelectListener(view)

    private val menuListener = MenuClickListener(view)

    internal inner class LandscapeSwitchListener : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.threadController().post {
                // The controller may be disposed between the click and the posted task, so the
                // task does nothing in that case.
                if (isDisposed) {
                    return@post
                }
                val landscapeId = view.momentSession.model.requireCurrentInfo().id
                view.window.selectLandscape(landscapeId, false)
            }
        }
    }

    private var landscapeSwitchListener: ChangeListener<RsButton> = LandscapeSwitchListener()


    inner class EggButtonListener : ChangeListener<RsButton> {

        override fun onEvent(value: RsButton) {
            Clock.threadController().post {
                view.window.tester.run()
            }
        }
    }

    private val eggListener = EggButtonListener()

    /**
     * Returns the first RsButton in the row that has focus. It returns null when no button has
     * focus or when the focused child is not an RsButton.
     */
    override fun findFocusRoot(): DisplayObject? {
        for (child in tvButtons.children) {
            if (child is RsButton && child.isFocused) {
                return child
            }
        }
        return null
    }

    override fun onValidate() {
        super.onValidate()
        val view = checkNotNull(stage)
        val rtl = Localizer.isRtl

        val scalar = view.buffers.density
        val isHudVisible = UiOptions.hud.isVisible
        val w: Float = width
        val h = height
        // A zero width or height is logged and the whole layout is skipped, so the earlier
        // positions stay as they were.
        if (w == 0f || h == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=${w}, stage.height=${h}")
            return
        }
        // weatherY is the running top edge, starting at topMargin and growing by each stacked
        // panel.
        var weatherY = topMargin.toFloat()
        val forecast = forecastPanelController.ensureView()
        forecast.isVisible = true
        forecast.isAutoHeight = false
        // Example at density 1.5: height floor(120) = 120, and the item height is floor(114 * 1.5
        // + 15) = 186.
        forecast.height = floor(80 * scalar.toDouble()).toInt().toFloat()
        forecast.width = w - sideMargin * 2
        forecast.itemHeight = floor(114 * scalar + 10 * scalar)
        forecast.validate()
        forecast.x = sideMargin.toFloat()
        forecast.y = floor(weatherY)
        weatherY += forecast.height

        val timeBar = timeBarController.timeBar
        timeBar.isVisible = true
        val timeBarInset = 20 * scalar
        timeBarController.timeBar.setStartPadding(sideMargin + timeBarInset)
        timeBar.width = w - sideMargin * 2
        timeBar.validate()
        timeBar.x = sideMargin.toFloat()
        timeBar.y = floor(weatherY)
        weatherY += timeBar.height
        // The swipe range is the combined height of the forecast and the time bar.
        hud.setSwipeRange(weatherY)
        var hudOffset = 0f
        if (!isHudVisible) {
            // Example: weatherY 250 at density 2 gives floor(-250 - 1) = -251. With
            // hidesHudOffscreen it becomes -1051.
            var offset = floor(-weatherY.toDouble() - 0.5 * scalar).toFloat()
            if (FeatureFlags.hidesHudOffscreen) {
                offset -= 400 * scalar
            }
            hudOffset = offset
        }
        moveHudTo(hudOffset)

        val inspector = inspectorFolderController.inspectorView
        // The inspector is nested only once, at the index that underlayContainer holds at that
        // moment.
        if (inspector.parent == null) {
            val n = hud.children.indexOf(underlayContainer)
            DisplayUtil.nestChild(hud, inspector, true, n)
        }
        val weatherNest = inspector
        weatherNest.isVisible = true
        // The inspector is expanded only while the hud is visible and the inspector option is not
        // visible.
        val showInspectorButton = isHudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.getInspector().setExpanded(showInspectorButton)
        weatherNest.width = w
        weatherNest.setMargin(sideMargin)
        weatherNest.validate()
        weatherNest.x = 0f
        weatherNest.y = margin + weatherY
        var y = floor(weatherY + margin)

        this.tvButtonsX = sideMargin.toFloat()
        val bottomButtons: LayoutContainer = this.tvButtons as LayoutContainer

        bottomButtons.validate()
        // The hidden x is minus the row's width, so the hidden row ends exactly at the left edge.
        this.tvButtonsHiddenX = -DisplayUtil.widthOf(bottomButtons)
        bottomButtons.x = floor(if (isHudVisible) this.tvButtonsX else this.tvButtonsHiddenX)
        bottomButtons.y = y

        // contentTop stays at margin while the hud is hidden; otherwise it starts below the button
        // row.
        var contentTop = margin
        if (isHudVisible) {
            contentTop = bottomButtons.y + bottomButtons.height + margin
        }

        // The time indicator slides between just below the inspector top (hidden) and just below
        // the button row (shown). In mode 2 it always stays at the hidden y.
        this.locationHiddenY = y
        this.locationShownY = floor((bottomButtons.y + bottomButtons.height).toDouble() + margin).toFloat()
        if (isHudVisible && this.view.mode != 2) {
            y = locationShownY
        }

        val locationPanelX = sideMargin.toFloat()
        val locationPanel: LocationPanel = timeIndicatorController.timeIndicator
        locationPanel.isVisible = true
        locationPanel.validate()
        locationPanel.x = floor(locationPanelX.toDouble()).toFloat()
        locationPanel.y = floor(y)
        // bottom tracks the lowest edge so far and is used later as the hud height.
        var bottom = DisplayUtil.heightOf(locationPanel) + y

        // top is truncated to Int, so fractional heights are dropped at each step.
        var top = (margin + bottom).toInt()
        val toolbar = precipitationChanceController.getContainer()
        if (toolbar.isVisible) {
            if (toolbar.parent == null) {
                hud.addChild(toolbar)
            }
            toolbar.validate()
            // In right-to-left layouts the toolbar is right-aligned with barMargin; otherwise it
            // shares the time indicator's x.
            toolbar.x = floor(if (rtl) (width - toolbar.width - barMargin).toDouble() else locationPanelX.toDouble()).toFloat()
            toolbar.y = top.toFloat()
            // bottom only ever grows, so a hidden toolbar leaves it at the time indicator's
            // bottom.
            top = (top + toolbar.height + margin).toInt()
            if (top > bottom) {
                bottom = top.toFloat()
            }
        }

        val radioButton = liveButtonController.button
        val radioPanel = liveButtonController.getContainer()
        if (radioPanel.parent == null) {
            hud.addChild(radioPanel)
        }
        radioPanel.validate()
        // The live x is on screen. The normal x parks the panel just off screen, at its width plus
        // 4 * density to the left, or 4 * density past the right edge in right-to-left layouts.
        liveButtonController.setLiveX((if (rtl) width - radioPanel.width - barMargin else locationPanelX).toInt())
        liveButtonController.setNormalX((if (rtl) width + 4 * scalar else -radioButton.width - 4 * scalar).toInt())
        liveButtonController.updateVisibility()
        radioPanel.y = top.toFloat()
        val sidePanelBottom = (top + floor(radioPanel.height + margin).toInt()).toFloat()
        // sidePanelBottom already includes top, so it is used as is; the result only grows bottom.
        val sidePanelEnd = sidePanelBottom
        if (sidePanelEnd > bottom) {
            bottom = sidePanelEnd
        }

        // Overlays start 20 * density below contentTop.
        val overlayY = contentTop + timeBarInset

        val overlayPanel = infoFlowController.view
        if (overlayPanel.parent == null) {
            hud.addChild(overlayPanel)
        }
        infoFlowController.topY = overlayY

        val conditionsPanel = noticeController.view
        if (conditionsPanel != null) {
            if (conditionsPanel.isVisible) {
                conditionsPanel.x = 0f
                conditionsPanel.y = overlayY
                conditionsPanel.height
            }
        }

        // The hud's height is the lowest panel edge found above, not the stage height.
        hud.setSize(w, bottom)

        val isDebugVisible = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        if (isDebugVisible) {
            if (monitor.parent == null) {
                addChild(monitor)
            }
        }
        monitor.isVisible = isDebugVisible
        if (isDebugVisible) {
            monitor.validate()
            // The monitor sits below the side panels but never higher than half the screen.
            val monitorY = max(sidePanelBottom + margin, h / 2f)
            monitor.x = sideMargin.toFloat()
            monitor.y = monitorY
        }

        val err = eventBox
        // eventBox is started only when it is first added, so later validations do not start it
        // again.
        if (err.parent == null) {
            addChild(err)
            eventBox.start()
        }
        val errorBoxMarker = err
        errorBoxMarker.isVisible = true
        errorBoxMarker.validate()
        errorBoxMarker.x = sideMargin.toFloat()
        // Example: height 800, box height 40 and padding 20 give y = 740.
        errorBoxMarker.y = 0 + height - 0f - errorBoxMarker.height - padding.values[1]

        val content = landscapeNest
        content.context.referenceSize = 100 * scalar
        // The height is reduced by 1 and truncated, and the clip rectangle then follows the new
        // size.
        content.setBounds(0f, 0f, w, (height - 1).toInt().toFloat())
        content.clipRect = Rectangle(0f, 0f, content.width, content.height)
    }
}
