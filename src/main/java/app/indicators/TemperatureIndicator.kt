/*
 * Shows the current temperature as a centered label in a skinned box, with a small expand triangle
 * at its left edge. doInit creates the label and triangle. doStageAdded subscribes to color
 * buffer, moment model, unit format and orientation changes, each of which re-runs layout or
 * applyColors, and doStageRemoved drops them again. layout sizes the box from density and device
 * form, refreshes the text and schedules an update. onRedraw then centers the label, places the
 * triangle and stretches the skin. Setting expanded toggles the triangle and notifies changeEvent2
 * listeners.
 */
package app.indicators

import app.dpi.LandscapeStage
import app.moment.ModelChangeSet
import app.moment.MomentModelDelta
import app.weather3.WeatherText
import config.FeatureFlags
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.SkinnedContainer
import app.actor.FontStyle
import text.LabelFactory
import text.TextField
import app.time.Timer
import app.util.Clock
import units.UnitFormatter
import kotlin.math.abs

class TemperatureIndicator(private val momentModel: ModelChangeSet) : SkinnedContainer(null) {
    /**
     * Dispatched with null whenever expanded actually changes; onStateChange exposes it.
     */
    @JvmField
    var changeEvent2 = EventDispatcher<Any?>()
    var expanded: Boolean = false
        set(v) {
            // Setting the same value again does nothing, so listeners fire only on a real change.
            if (field == v) return
            field = v
            // expandMark exists only after doInit, so before that only the field is stored; layout
            // later copies it onto the triangle.
            if (isInitialized) {
                expandMark.isVisible = v
            }
            invalidateSkin()
            changeEvent2.dispatch(null)
        }
    private var arrowMode: Boolean = false
    lateinit var txt: TextField
        private set
    private lateinit var expandMark: DisplayObject
    private var arrowContainer: DisplayObjectContainer? = null
    private val myModelListener = ChangeListener<DeltaEvent> { event ->
        val delta = event.delta as MomentModelDelta
        // Only time or location changes trigger a new layout; other model deltas are ignored.
        if (!delta.timeChanged && !delta.locationChanged) return@ChangeListener
        layout()
    }
    private val myUnitListener = ChangeListener<Any?> {
        // The layout is posted to threadController rather than run inside the unit change
        // callback.
        threadController.post {
            layout()
        }
    }
    private val myStageListener = ChangeListener<Any?> { layout() }
    private val myColorListener = ChangeListener<Any?> { applyColors() }
    private val pulsePeriod = 1500
    private var pulsing = false
    private var clock: Timer? = null
    /**
     * While pulsing, the triangle's alpha follows Clock.now() over a 1500 ms period: 0 ms gives 1,
     * 750 ms gives 0 and 1125 ms gives 0.5; it is halved when the world is disabled.
     */
    private val myTimeListener = ChangeListener<Timer> {
        if (!pulsing || !isInitialized) return@ChangeListener
        val timer = checkNotNull(clock)
        val inClockPeriod = Clock.now() % pulsePeriod
        var alpha = (abs(inClockPeriod.toFloat() / pulsePeriod - 0.5f) * 2 * 1)
        if (!isWorldEnabled) alpha *= 0.5f
        expandMark.alpha = alpha
    }

    init {
        name = "TemperatureIndicator"
    }

    /**
     * Phones in landscape get the small font; portrait phones and non-phones get the large one.
     */
    private fun chooseTextStyle(): FontStyle {
        val controlManager = requireStage().buffers
        return if (FeatureFlags.isPhone && !requireStage().isPortrait) {
            controlManager.requireRootControl.smallFontStyle
        } else {
            controlManager.requireRootControl.largeFontStyle
        }
    }

    private fun layout() {
        val controlManager = requireStage().buffers
        val dpc = controlManager.density

        // The base of 140x45 density units is scaled by 1.4 off phones or by 0.8 on landscape
        // phones; a tablet at density 2 gets 392x126, and the explicit size adds 40 density units,
        // giving 472x206.
        var w = 140f * dpc
        var h = 45f * dpc
        var sizeFactor = 1f
        if (!FeatureFlags.isPhone) {
            sizeFactor = 1.4f
        } else {
            if (!requireStage().isPortrait) sizeFactor = 0.8f
        }
        w *= sizeFactor
        h *= sizeFactor
        setSize(w, h)
        explicitHeight = h + 40 * dpc
        explicitWidth = w + 40 * dpc
        txt.setFontStyle(this.chooseTextStyle())
        // The text is rebuilt from the model's weather on every layout, so model and unit changes
        // show up here.
        val s = WeatherText.formatWeatherTemperature(momentModel.weather, false, false)
        txt.setText(s)
        applyColors()
        expandMark.isVisible = expanded
        // The label and triangle are positioned later in onRedraw, which uses the new size.
        scheduleUpdate()
    }

    /**
     * Color and alpha are read from the stage buffers under the keys color and alpha. Alpha is
     * halved when the world is disabled, and the triangle keeps its pulsing alpha while pulsing.
     */
    private fun applyColors() {
        val cm = requireStage().buffers
        var color = cm.getInt("color")
        var alpha = cm.getFloat("alpha")
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }
        txt.multColor = color
        txt.alpha = alpha
        expandMark.color = color
        if (!pulsing) {
            expandMark.alpha = alpha
        }
    }

    /**
     * Returns arrowContainer in arrow mode, otherwise the default skin.
     */
    override fun chooseSkin(): DisplayObject? {
        val defaultSkin = this.defaultSkin
        return if (arrowMode) arrowContainer else defaultSkin
    }

    /**
     * Stops and drops the timer so that it no longer ticks after disposal.
     */
    override fun doDispose() {
        super.doDispose()
        clock?.stop()
        clock = null
    }

    override fun doInit() {
        val label = LabelFactory.createLabel(chooseTextStyle())
        addChild(label)
        this.txt = label
        val mark = LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("left-expand-triangle")
        mark.color = 0xffffff
        mark.isVisible = false
        if (FeatureFlags.isTablet) {
            mark.scale = 1.5f
        }
        addChild(mark)
        expandMark = mark
    }

    /**
     * Each listener added here is removed in doStageRemoved; layout runs at once to show the
     * current state.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().buffers.changeEvent.add(myColorListener)
        momentModel.changeEvent.add(myModelListener)
        UnitFormatter.onChange.add(myUnitListener)
        requireStage().orientationChanged.add(myStageListener)
        layout()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().buffers.changeEvent.remove(myColorListener)
        momentModel.changeEvent.remove(myModelListener)
        UnitFormatter.onChange.remove(myUnitListener)
        requireStage().orientationChanged.remove(myStageListener)
    }

    override fun onRedraw() {
        if (isSkinInvalid) {
            updateSkin()
        }
        // Positions are floored to whole pixels: a box width of 392 with a label width of 101
        // gives x = floor(145.5) = 145.
        txt.x = Math.floor((width / 2 - txt.width / 2).toDouble()).toFloat()
        txt.y = Math.floor((height / 2 - txt.height / 2).toDouble()).toFloat()
        val dpc = requireStage().buffers.density
        // The triangle sits 4 density units from the left edge and is centered vertically.
        expandMark.x = Math.floor((4 * dpc).toDouble()).toFloat()
        expandMark.y = Math.floor((height / 2 - DisplayUtil.heightOf(expandMark) / 2).toDouble()).toFloat()
        // The skin is stretched to the box before the colors are reapplied.
        DisplayUtil.setSize(skin, width, height)
        applyColors()
    }

    override val skinName: String
        get() = "TemperatureIndicator"

    /** Fires when the indicator's size or place changes. */
    val onChange get() = changeEvent

    /** Fires when it expands or folds. */
    val onStateChange get() = changeEvent2

    /** It has its label (initialized). */
    fun isReady(): Boolean = isInitialized

    /** Lays it out now. */
    fun applyLayout() = validate()

    companion object
}
