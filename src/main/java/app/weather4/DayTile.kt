/*
 * Displays one day of the forecast as a tappable tile. It shows either the date, temperature and
 * weather icon for the tile's local time, or, in compact mode, the weekday title with a "Today"
 * label. Location changes, and the tile becoming shown, set needsUpdate. onRedraw clears that flag
 * by rebuilding the content, then lays out padding and the bottom underline and recolors the
 * labels from stage buffers. Pointer events pass through motionListener to the press handlers, and
 * a release over the tile makes the panel open that day. doInit creates every lateinit view, so
 * the font styles must be assigned before it runs.
 */
package app.weather4

import android.view.KeyEvent as NativeKeyEvent
import android.view.MotionEvent
import analytics.Analytics
import app.dpi.LandscapeStage
import config.FeatureFlags
import app.geometry.Vec2
import app.geometry3.HorizontalLayout
import app.geometry3.LayoutConfig
import app.color.ColorVectors
import app.color.HslConverter
import app.i18n.DateFormatter
import i18n.Localizer
import parameter.Interpolator2
import app.location.PendingState
import app.actor.FontStyle
import text.LabelFactory
import text.TextField
import app.ui.control.RsControl
import units.UnitFormatter
import app.time.ForecastState
import app.time.MathUtils
import time.TimeUtils
import app.weather.ui.WeatherSprite as WeatherIconView
import app.weather3.MomentWeather
import app.weather3.WeatherIcons
import app.weather3.WeatherPeriod
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer

/**
 * createLayout lives in the companion because the layout must exist before the instance does, as a
 * constructor argument of the superclass.
 */
class DayTile(private val panel: ForecastPanel) :
    SkinnedContainer(LayoutContainer(createLayout())) {
    /**
     * Set when content must be rebuilt; onRedraw consumes it, so several invalidations between
     * frames cause only one rebuild.
     */
    private var needsUpdate = false
    lateinit var mediumFontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle

    var isLimited = false
    var isCompact = false
    var isHighlighted = false

    var isFirstInRow = false
    var isLastInRow = false
    private var isShown = false
    private var currentWeather: MomentWeather? = null
    lateinit var titleLabel: TextField
    lateinit var temperatureLabel: TextField
    private lateinit var weatherIcon: WeatherIconView
    private lateinit var limitedWeatherStub: DisplayObject
    private lateinit var selectionUnderline: ColorRectangle

    /**
     * The underline is shown only while the tile is not selected; setting the same value again
     * does not invalidate.
     */
    var isSelectedState: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            selectionUnderline.isVisible = !value
            invalidateChildren()
        }

    private var touchPoint: Vec2? = null
    private var displayObject: DisplayObject? = null
    private var hoverShape: DisplayObjectContainer? = null
    private lateinit var contentLayout: HorizontalLayout
    private val tag = "DayTile"

    val timeState = ForecastState()
    private val tempInterpolator = Interpolator2()

    /**
     * Only full or weather-related location deltas trigger a rebuild; other location changes leave
     * the tile untouched.
     */
    private val locationListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as PendingState
            if (delta.all || delta.weatherDirty) {
                needsUpdate = true
                invalidateChildren()
            }
        }
    }

    init {
        this.name = "dayTile"
        this.isInteractive = true
        this.buttonMode = true
        this.inputEnabled = true

    }

    /**
     * A compact tile always jumps the panel to today, while a normal tile moves the panel to this
     * tile's own local time. The panel is told which tile was chosen in both cases.
     */
    private fun openDayView() {
        if (isCompact) {
            this.panel.selectToday()
        } else {
            this.panel.setTime(this.timeState.getLocalTime())
        }
        this.panel.onTileSelected(this)
    }

    /**
     * Tints the shared stage translation transform and applies it to the lock bitmap;
     * getBitmapOrThrow fails if the stage has no "lock" bitmap.
     */
    private fun createLockOverlay(): DisplayObject {
        val img: DisplayObject = LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("lock")
        val trans = this.requireStage().translation
        ColorVectors.setFrontColor(trans, 0xFFFFFF, 0.2f)
        img.setColorTransform(trans)
        return img
    }

    /**
     * Returns NaN for limited tiles or a missing period, and callers treat NaN as "hide the
     * temperature".
     */
    private fun computeTemperatureProgress(period: WeatherPeriod?): Float {
        if (this.isLimited) {
            return Float.NaN
        }
        if (period == null) {
            return Float.NaN
        }
        val interpolator = this.tempInterpolator
        interpolator.setValue(period.weather.temperature)
        // With a following period, the fraction of the current period already elapsed moves the
        // value toward the next temperature. For a period from 0 to 6 hours at local time 3 hours,
        // f1 is 3/6 = 0.5. Without a next period, the period's own temperature is returned.
        val nextPeriod = period.next
        if (nextPeriod != null) {
            val f1 = (this.timeState.getLocalTime() - period.startMs).toFloat() / (period
                .endMs - period.startMs)
            interpolator.interpolate(nextPeriod.weather.temperature, f1)
        }
        return interpolator.getValue()
    }

    private fun formatDate(time: Long): String {
        val language = Localizer.getLanguage(Localizer.currentLocale())
        return DateFormatter.formatDate(time, language)
    }

    /**
     * Records where the press began and enters the pressed state that chooseSkin reads.
     */
    private fun handlePressStart(event: PointerEvent) {
        this.touchPoint = Vec2(event.x, event.y)
        this.setPressed(true)
    }

    /**
     * Ignored unless a press is active, so a release after dragged() or a cancelled press does
     * nothing.
     */
    private fun handlePressEnd(event: PointerEvent) {
        if (this.isPressed()) {
            this.setPressed(false)
            this.panel.updateTileVisibility(this)
            // Opens the day view only when the release is still over the tile and the action is
            // not a cancel.
            if (this.isHit && event.action != MotionEvent.ACTION_CANCEL) {
                this.openDayView()
                Analytics.logEvent("day_tap", null)
            }
        }
    }

    private fun onMotionEvent(event: PointerEvent) {
    }


    /**
     * Does nothing while the panel is not interactive. An action index above 1 clears the press
     * and cancels the event before the down, move and up checks run.
     */
    private val motionListener = object : ChangeListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            if (!panel.isInteractive) {
                return
            }
            if (value.getActionIndex() > 1) {
                this@DayTile.setPressed(false)
                value.setCancelled(true)
                return
            }
            if (value.isDownAction) {
                this@DayTile.handlePressStart(value)
                return
            }
            if (value.isMoveAction) {
                this@DayTile.onMotionEvent(value)
                return
            }
            if (value.isUpAction) {
                this@DayTile.handlePressEnd(value)
            }
        }
    }

    private fun subscribeMotion() {
        this.onMotion.add(this.motionListener)
    }

    private fun unsubscribeMotion() {
        this.onMotion.remove(this.motionListener)
    }

    /**
     * Needs the stage for its buffers, so it returns while the tile is detached; stageListener can
     * call it at any time.
     */
    private fun refreshAppearance() {
        if (this.stage == null) {
            return
        }

        val buffers = this.requireStage().buffers
        var timeMs = this.timeState.getLocalTime()
        val titleTarget = this.titleLabel
        var color = buffers.getInt("minorColor")
        val backgroundColor = buffers.getInt("backgroundColor")
        var alpha = buffers.getFloat("alpha")
        val locationTimeZone = this.panel
        // At night, the background and minor colors are loaded into the panel's color transform
        // with fixed hue, lightness and saturation, and the title gets a fixed color. Only the
        // title is affected; the temperature label below keeps the minor color.
        val isNight = locationTimeZone.isNight(timeMs)
        if (isNight) {
            HslConverter.rgbToHsl(backgroundColor, this.panel.colorTransform)
            HslConverter.rgbToHsl(color, this.panel.colorTransform)
            this.panel.colorTransform.setHue(0.02f)
            this.panel.colorTransform.setLightness(0.6f)
            this.panel.colorTransform.setSaturation(0.9f)
            color = 16702602
        }

        // Focus overrides any night color with the tint color at full alpha.
        if (isInteractiveFlag()) {
            color = this.tintColor
            alpha = 1f
        }

        // A disabled tile halves whatever alpha was chosen, so a buffer alpha of 0.8 becomes 0.4.
        if (!this.isWorldEnabled) {
            alpha *= 0.5f
        }

        titleTarget.multColor = color
        titleTarget.alpha = alpha

        val temperatureTarget = this.temperatureLabel
        var temperatureColor = buffers.getInt("minorColor")
        alpha = buffers.getFloat("alpha")
        if (isInteractiveFlag()) {
            temperatureColor = this.tintColor
            alpha = 1f
        }

        if (!this.isWorldEnabled) {
            alpha *= 0.5f
        }

        temperatureTarget.multColor = temperatureColor
        temperatureTarget.alpha = alpha

        // The icon uses 90% of the buffer alpha, halved again when disabled: an alpha of 1.0 gives
        // 0.9, or 0.45 when disabled.
        var iconAlpha = buffers.getFloat("alpha") * 0.9f
        if (!this.isWorldEnabled) {
            iconAlpha *= 0.5f
        }

        this.weatherIcon.color = 16777215
        this.weatherIcon.scale = 0.9f
        this.weatherIcon.alpha = iconAlpha
    }

    /**
     * updateDayContent uses limitedWeatherStub, which doInit creates only for non-compact tiles;
     * this branch keeps compact tiles from reaching it.
     */
    private fun refreshContent() {
        if (isCompact) {
            this.updateTitleText()
        } else {
            this.updateDayContent()
        }
    }

    private fun updateDayContent() {
        val location = this.panel.getLocation()
        val weather = location.computeController.forecast
        // Cleared first, so a time with no covering forecast interval leaves no stale weather and
        // the icon gets hidden.
        currentWeather = null
        val period = weather.getIntervalAt(this.timeState.getLocalTime())
        if (period != null) {
            currentWeather = period.weather
        }

        val timeMs = this.timeState.getLocalTime()
        this.titleLabel.text = this.formatDate(timeMs)
        this.updateTemperature(period)
        this.updateWeatherIcon()
        this.limitedWeatherStub.isVisible = this.isLimited
        // Both the content and the lock overlay's row are re-laid out, because label text and
        // visibility changed sizes.
        checkNotNull(this.content).scheduleUpdate()
        (this.limitedWeatherStub.parent as LayoutContainer).scheduleUpdate()
    }

    /**
     * Subscribes only while the tile is both shown and on a stage. Checking has() first keeps
     * repeated calls from adding the listener twice.
     */
    private fun updateLocationListener() {
        val shouldListen = this.isShown && this.stage != null
        val isListening = this.panel.getLocation().onChange.has(this.locationListener)
        if (isListening == shouldListen) {
            return
        }
        if (shouldListen) {
            this.panel.getLocation().onChange.add(this.locationListener)
        } else {
            this.panel.getLocation().onChange.remove(this.locationListener)
        }
    }

    /**
     * The icon is hidden when the tile is limited or there is no weather for the tile's time.
     */
    private fun updateWeatherIcon() {
        var isVisible = !this.isLimited
        isVisible = isVisible and (this.currentWeather != null)
        this.weatherIcon.isVisible = isVisible
        if (!isVisible) {
            return
        }

        this.weatherIcon.updateWeather(checkNotNull(this.currentWeather), false)
        // For warning frames, the icon's temperature is set to NaN.
        if (WeatherIcons.isWarning(this.weatherIcon.frameIndex)) {
            this.weatherIcon.temperature = Float.NaN
        }

        (this.weatherIcon.parent as RsControl).scheduleUpdate()
    }

    /**
     * Hidden for limited tiles and when computeTemperatureProgress gives NaN. A degree sign is
     * appended only if the unit system's format lacks one.
     */
    private fun updateTemperature(period: WeatherPeriod?) {
        val label = this.temperatureLabel
        val temperature = this.computeTemperatureProgress(period)
        var isVisible = !temperature.isNaN()
        isVisible = isVisible and !this.isLimited
        label.isVisible = isVisible
        if (!isVisible) {
            return
        }

        var temperatureText = UnitFormatter.format("temperature", temperature, false)
        if (!UnitFormatter.getUnitSystem().hasDegreeSign()) {
            temperatureText = temperatureText + "°"
        }

        label.text = temperatureText
        (label.parent as RsControl).scheduleUpdate()
    }

    /**
     * The compact title is the weekday name plus the day of the month, and the second label reads
     * "Today". getDayOfWeek counts from 0 (Sunday), as the weekday names do.
     */
    private fun updateTitleText() {
        val density = this.requireStage().buffers.scale
        val timeMs = this.timeState.getLocalTime()
        val titleLabel = this.titleLabel
        val days = DateFormatter.getWeekdayNames()
        val weekdayIndex = TimeUtils.getDayOfWeek(timeMs)
        val day = days.get(weekdayIndex) as String
        // Converts the day number to text by string concatenation, e.g. 7 becomes "7".
        val dayLabel = "" + TimeUtils.getDayOfMonth(timeMs)
        val language = Localizer.getLanguage(Localizer.currentLocale())
        var titleText = MathUtils.formatDayTitle(day, dayLabel, language)
        // Persian and Arabic titles are joined by hand
        if (language == "fa" || language == "ar") {
            titleText = "$day $dayLabel"
        }
        // The compact row gets a 2.5-density-pixel gap, and the icon stays hidden because compact
        // tiles show no weather.
        this.contentLayout.setGap(density * 2.5f)
        titleLabel.x = 0.0f
        titleLabel.text = titleText
        this.weatherIcon.isVisible = false
        (titleLabel.parent as RsControl).scheduleUpdate()
        checkNotNull(this.content).scheduleUpdate()
        // Compact tiles reuse the temperature label for the translated "Today" text.
        this.temperatureLabel.text = Localizer.translate("Today")
    }

    /**
     * A tile counts as shown when it has a parent and is visible. Only changes are acted on:
     * becoming shown subscribes pointer input and forces a rebuild, becoming hidden unsubscribes.
     */
    private fun updateStageVisibility() {
        val isShown = parent != null && isVisible
        if (this.isShown == isShown) {
            return
        }

        this.isShown = isShown
        this.updateLocationListener()
        if (isShown) {
            this.subscribeMotion()
            needsUpdate = true
            invalidateChildren()
        } else {
            this.unsubscribeMotion()
        }
    }

    /**
     * Entry point for callers that need the content rebuilt on the next update.
     */
    fun requestUpdate() {
        this.needsUpdate = true
        this.scheduleUpdate()
    }

    /**
     * Focus on the tile also makes the panel force itself visible.
     */
    override fun setInteractiveFlag(value: Boolean) {
        super.setInteractiveFlag(value)
        this.panel.setForceVisible(value)
    }

    /**
     * Passing the same object again skips skin invalidation.
     */
    fun setDisplayObject(dob: DisplayObject) {
        if (this.displayObject === dob) {
            return
        }

        this.displayObject = dob
        this.invalidateSkin()
    }

    /**
     * Invisible tiles skip validation entirely.
     */
    override fun validate() {
        if (!isVisible) {
            return
        }
        super.validate()
    }

    override fun isInteractiveFlag(): Boolean {
        return super.isInteractiveFlag()
    }

    /**
     * Skins are tried in priority order. The selected skin wins when focused; the hover shape wins
     * when pressed or selected in fixed layout; the display object wins when pressed or selected.
     * The default skin is used otherwise.
     */
    override fun chooseSkin(): DisplayObject {
        var shouldMorph = 0
        if (this.isPressed() || this.isSelectedState) {
            shouldMorph = 1
        }

        val selectedSkin = this.selectedSkin
        if (this.isInteractiveFlag() && selectedSkin != null) {
            return selectedSkin
        }

        val hover = this.hoverShape
        val morphObject = this.displayObject
        if ((shouldMorph != 0) && (hover != null) && this.panel.isUseFixedLayout()) {
            return hover
        }

        if ((shouldMorph != 0) && (morphObject != null)) {
            return morphObject
        }

        return checkNotNull(this.defaultSkin)
    }

    override fun doDispose() {
        this.unsubscribeMotion()
        currentWeather = null
    }

    /**
     * Builds the title label, then a horizontal row holding the icon and temperature label.
     * Non-compact tiles also get the lock overlay, and the underline is added to the tile itself.
     * The title uses the medium font when the flag is on. The temperature uses the small font only
     * for compact tiles with the flag off.
     */
    override fun doInit() {
        val stage = this.requireStage()
        val density = stage.buffers.scale
        val layout = (this.content as LayoutContainer).getLayout() as LayoutConfig
        layout.setGap(this.panel.defaultDays)
        val titleFontStyle = this.smallFontStyle
        val flags = FeatureFlags
        val fontStyle = if (flags.useMediumFont()) this.mediumFontStyle else titleFontStyle
        val ctx = stage.renderContext
        val label = LabelFactory.create(fontStyle)
        label.name = "title"
        this.titleLabel = label
        val body = checkNotNull(this.content)
        body.addChild(label)
        val horizontalLayout = HorizontalLayout()
        val row = LayoutContainer(horizontalLayout)
        row.name = "hc"
        horizontalLayout.setGap(0.0f)
        horizontalLayout.setPadding(0.0f)
        horizontalLayout.setHorizontalAlign(2)
        this.contentLayout = horizontalLayout
        body.addChild(row)
        this.weatherIcon = WeatherIconView(this.panel.weatherIcon.getIconSet())
        this.weatherIcon.name = "sky_icon"
        row.addChild(this.weatherIcon)
        val temperatureFontStyle = this.smallFontStyle
        val useSmall = this.isCompact && !flags.useMediumFont()
        val temperatureFont = if (useSmall) temperatureFontStyle else this.mediumFontStyle
        val temperatureTarget = LabelFactory.create(temperatureFont)
        temperatureTarget.name = "temperature"
        this.temperatureLabel = temperatureTarget
        // The pivot offset is 4 density pixels rounded down: density 2.5 gives 10, density 1.5
        // gives 6.
        val temperaturePadX = (4f * density).toDouble()
        temperatureTarget.pivotX = Math.floor(temperaturePadX).toFloat()
        row.addChild(temperatureTarget)
        this.selectionUnderline = ColorRectangle()
        this.selectionUnderline.color = 16777215
        this.selectionUnderline.alpha = 0.5f
        this.selectionUnderline.height = 3f * density
        this.addChild(this.selectionUnderline)
        if (!this.isCompact) {
            val lockOverlay = this.createLockOverlay()
            this.limitedWeatherStub = lockOverlay
            row.addChild(lockOverlay)
        }
        this.needsUpdate = true
        this.invalidateChildren()
    }

    /**
     * Visibility is settled first, so updateLocationListener sees the current isShown together
     * with a non-null stage.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        this.updateStageVisibility()
        this.requireStage().buffers.changeEvent.add((this.stageListener))
        this.updateLocationListener()
    }

    /**
     * The buffer listener is removed while the stage is still reachable. The stage is cleared only
     * after this returns, so the location listener is removed here directly; doStageAdded adds it
     * again.
     */
    override fun doStageRemoved() {
        this.requireStage().buffers.changeEvent.remove(this.stageListener)
        this.updateStageVisibility()
        this.panel.getLocation().onChange.remove(this.locationListener)
        super.doStageRemoved()
    }

    /**
     * A drag ends the press, so the later release does not open the day view.
     */
    override fun dragged() {
        super.dragged()
        this.setPressed(false)
    }

    /**
     * Visibility changes drive pointer and location subscriptions through updateStageVisibility.
     */
    override var isVisible: Boolean
        get() {
        return super.isVisible
    }
        set(value) {
        if (super.isVisible == value) {
            return
        }

        super.isVisible = value
        this.updateStageVisibility()
    }

    override fun onKeyOther(e: KeyEvent) {
        // A first key-down of DPAD down hands focus to the time bar and consumes the event. Key
        // repeats are passed on to the parent.
        if (e.getAction() == NativeKeyEvent.ACTION_DOWN && e.getKeyCode() == NativeKeyEvent.KEYCODE_DPAD_DOWN && e.getRepeatCount() == 0) {
            this.panel.timeBar.setInteractiveFlag(true)
            e.consumed = true
            return
        }

        super.onKeyOther(e)
    }

    /**
     * Content is rebuilt before layout values and colors are applied, so a new label text is
     * measured in the same pass.
     */
    override fun onRedraw() {
        if (this.needsUpdate) {
            this.needsUpdate = false
            this.refreshContent()
        }

        val stage = this.requireStage()
        val density = stage.buffers.scale
        // Padding is 4 density pixels, or 7 in landscape without the wide layout; at density 2
        // that is 8 or 14.
        var padding = 4f * density
        val useWideLayout = FeatureFlags.useWideLayout()
        if (!useWideLayout && !stage.isPortrait) {
            padding = 7f * density
        }

        this.contentLayout.setPadding(padding)
        // Keeps the underline pinned to the bottom edge at full tile width after size changes.
        this.selectionUnderline.y = this.height - this.selectionUnderline.height
        this.selectionUnderline.width = this.width
        this.refreshAppearance()
        super.onRedraw()
    }

    override val skinName: String
        get() {
        return this.tag
    }

    companion object {
        private fun createLayout(): LayoutConfig {
            val layout = LayoutConfig()
            layout.setVerticalAlign(5)
            layout.setHorizontalAlign(2)
            return layout
        }
    }


    /**
     * Stage buffer changes only recolor the tile; they do not rebuild its content.
     */
    private val stageListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            this@DayTile.refreshAppearance()
        }
    }
}
