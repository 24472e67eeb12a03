/*
 * Runs one cafe on a StreetLife street: it owns the chairs and tables, registers each chair as a
 * spawn location, and tracks whether the street's light is on. A listener on the context's change
 * event keeps isLit current and fires dispatcher only when it flips, and CafeSitScript uses that
 * signal to recheck whether its man should stay. The controller also hides table vases by season,
 * picks chairs at random, reads a brightness value from hour curves and writes fixed brightness
 * and contrast into the LightingSettings. The listener stays attached from construction until
 * stopListening is called.
 */
package street.cafe

import app.thunder.ContextDelta
import app.util.FloatRange
import app.spline.CurveBase
import app.spline.CurvePoint
import lighting.LightingSettings
import app.time.MathUtils
import app.random.RandomSource
import time.TimeUtils
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import galvira.StreetLife

class CafeController(private val welriVex: StreetLife) {
    var dispatcher = EventDispatcher<Any?>()
    private var lighting: LightingSettings? = null

    /**
     * Milliseconds. CafeSitScript draws each seated man's idle time from this range, so a visitor
     * sits 30 to 60 seconds before heading off.
     */
    var delayRange = FloatRange(30000f, 60000f)
    private val tables = ArrayList<CafeTable>()
    val chairs = ArrayList<CafeChair>()
    var containerName: String? = null

    @JvmName("assignContainerName")
    fun setContainerName(value: String?) {
        containerName = value
    }

    private var brightness = 9f
    private var contrast = 1f
    var isLit = false
        private set

    /**
     * Runs on every context change. Lighting settings are rewritten only when the delta reports a
     * light change, and dispatcher fires with null only when isLit actually changes, so repeated
     * events with the same light state stay silent.
     */
    private val contextListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta
            if (delta.light) refreshLighting()

            var isLit2 = computeLit()
            if (isLit != isLit2) {
                isLit = isLit2
                dispatcher.dispatch(null)
            }
        }
    }

    /**
     * isLit starts from the current light state, so the first event dispatches only on a real
     * change.
     */
    init {
        welriVex.context.onChange.add(contextListener)
        isLit = computeLit()
    }

    fun addChair(chair: CafeChair) {
        chairs += chair
        welriVex.addSpawnLocation(chair)
    }

    fun addTable(table: CafeTable) {
        tables += table
    }

    /**
     * Vases are only ever hidden here, never shown. In winter or "naked" seasons every table loses
     * its vase; otherwise each table loses it with a 0.1 chance. Each table name must match a
     * child container holding a child named vase, looked up under containerName when that is set.
     */
    fun updateVases() {
        var container = welriVex.getContainer()
        containerName?.let {
            container = container.getChildByName(it) as DisplayObjectContainer
        }
        val seasonId = welriVex.context.season.id
        val isSeasonWeParticularly = seasonId != "winter" && seasonId != "naked"

        for (table in tables) {
            val tableArmature = (container.getChildByName(table.getName()) as DisplayObjectContainer)
                .getChildByName("vase")
            if (!isSeasonWeParticularly || RandomSource.nextFloat() < 0.1) {
                tableArmature.isVisible = false
            }
        }
    }

    /**
     * Clears only the busy flags; occupant references stay as they are.
     */
    fun vacateChairs() {
        for (chair in chairs) {
            chair.isEnabled2 = false
        }
    }

    fun stopListening() {
        welriVex.context.onChange.remove(contextListener)
    }

    /**
     * The day index from TimeUtils chooses the curve: 0 picks rain, 5 day, 6 night, and any other
     * index base. The chosen curve is then read at d.hour.
     */
    fun getBrightness(): Float {
        val d = welriVex.context.moment
        val curve = when (TimeUtils.getDayOfWeek(d.localTime)) {
            0 -> rainCurve
            5 -> dayCurve
            6 -> nightCurve
            else -> baseCurve
        }
        return curve.valueAt(d.hour.toFloat()) as Float
    }

    fun getChairCount(): Int {
        return this.chairs.size
    }

    /**
     * Needs at least three chairs. Indexes 1 and 2 follow the order in which addChair was called.
     */
    fun getSpecialChairs(): Array<CafeChair> {
        return arrayOf<CafeChair>(this.chairs[1], this.chairs[2])
    }

    /**
     * A temperature of exactly -5 still counts as good weather; any rain or hail rules it out.
     */
    fun isGoodWeather(): Boolean {
        val w = welriVex.context.weather
        val temperature = w.temperature.value
        val wind = w.sky.precipitation
        return !wind.isRain() && !wind.isHail() && temperature >= -5f
    }

    /**
     * With vacantFirst, the method counts free chairs and walks the list, skipping occupied ones
     * until the random index reaches zero. For example, 5 chairs with 2 taken gives vacant 3, and
     * nextFloat 0.7 gives index 2, the third free chair. It returns null when every chair is
     * taken. Without vacantFirst, any chair may come back, taken or not, and an empty list fails.
     */
    fun pickChair(vacantFirst: Boolean): CafeChair? {
        if (vacantFirst) {
            val occupied = countOccupiedChairs()
            val vacant = chairs.size - occupied
            if (vacant == 0) return null
            var index = (vacant * RandomSource.nextFloat()).toInt()
            for (chair in chairs) {
                if (chair.occupant == null) {
                    if (index == 0) return chair
                    index--
                }
            }
            severe("randomiseChair(), unexpected code reach")
            return null
        }
        val index = (chairs.size * RandomSource.nextFloat()).toInt()
        return chairs.get(index)
    }

    /** The lit clip of the cafe (a town's): its lighting is kept with it; what the lighting does to the clip is shown nowhere. */
    private var lightingContainer: DisplayObjectContainer? = null

    fun setLighting(container: DisplayObjectContainer) {
        lightingContainer = container
        setLighting(LightingSettings())
    }

    fun setLighting(v: LightingSettings) {
        if (lighting == v) return
        lighting = v
        applyLightSettings()
    }

    private fun refreshLighting() {
        if (lighting != null) {
            applyLightSettings()
        }
    }

    /**
     * Needs lighting to be set: refreshLighting checks for it, and setLighting assigns it first.
     */
    private fun applyLightSettings() {
        val s = lighting ?: throw IllegalStateException("Required value was null.")
        s.contrast = contrast
        s.brightness = brightness
    }

    private fun computeLit(): Boolean {
        return welriVex.context.light.isOn()
    }

    private fun countOccupiedChairs(): Int {
        var count = 0
        for (chair in chairs) {
            if (chair.occupant != null) count++
        }
        return count
    }

    companion object {
        private val baseCurve = CurveBase(arrayOf(CurvePoint(0f, 0f), CurvePoint(7f, 0f), CurvePoint(8f, 0.2f), CurvePoint(12f, 0.2f), CurvePoint(13f, 0.7f), CurvePoint(15f, 0.7f), CurvePoint(16f, 0.2f), CurvePoint(18f, 0.5f), CurvePoint(20f, 0.7f), CurvePoint(23f, 0.2f)))
        private val dayCurve = CurveBase(arrayOf(CurvePoint(2f, 0f), CurvePoint(8f, 0.2f), CurvePoint(12f, 0.2f), CurvePoint(13f, 0.7f), CurvePoint(15f, 0.7f), CurvePoint(16f, 0.2f), CurvePoint(17f, 0.2f), CurvePoint(18f, 0.7f), CurvePoint(20f, 1f), CurvePoint(22f, 1f), CurvePoint(23f, 0.5f)))
        private val nightCurve = CurveBase(arrayOf(CurvePoint(2f, 0f), CurvePoint(7f, 0f), CurvePoint(8f, 0.2f), CurvePoint(12f, 0.5f), CurvePoint(18f, 0.7f), CurvePoint(20f, 1f), CurvePoint(22f, 1f), CurvePoint(23f, 0.5f)))
        private val rainCurve = CurveBase(arrayOf(CurvePoint(0f, 0f), CurvePoint(7f, 0f), CurvePoint(8f, 0.2f), CurvePoint(12f, 0.5f), CurvePoint(18f, 0.5f), CurvePoint(20f, 0.2f)))
    }
}
