/*
 * Places the sun and moon on screen and supplies the sky's colours for a landscape view: the sun's
 * colour and height, a sky gradient chosen by sun elevation and blended with a mist cover, and day
 * and twilight tests. Setters and the context listener write what changed into one pending
 * DebugSettings batch and invalidate a Validator. validate() then sends that batch as a DeltaEvent
 * through eventDispatcher and starts a new one. The gradient is built lazily and stays cached
 * until astro, humidity or visibility changes clear it. updateSunTime sets the angle range that
 * getSunYForAltitude treats as the top of the sky. dispose detaches the listeners from the
 * landscape context.
 */
package render.gradient

import animation.Property
import animation.ValueAnimator2
import app.color.ColorUtil
import app.color.ColorWithAlpha
import app.geometry.Vec2
import app.spline.CurveBase
import app.spline.CurvePoint
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.util.AdsState
import gradient.ColorStop
import gradient.GradientUtil
import rs.core.analyticsAssert
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.core.thread.Validator
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import time.TimeUtils

class LandscapeEffects(
    @JvmField var landscapeContext: LandscapeContext
) {
    @JvmField
    var eventDispatcher = EventDispatcher<DeltaEvent>()
    private var ambientLevel = 0f
    /**
     * When set, getSunPosition copies this value instead of computing from astro state, and so
     * does getScaledSunPosition. moonPositionCache works the same way for the moon.
     */
    @JvmField
    var sunPositionCache: Vec2? = null
    @JvmField
    var moonPositionCache: Vec2? = null
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Both stay -1 until setSize accepts a size. A height of 0 makes getColorForRatio return
     * white.
     */
    private var width = -1f
    private var height = -1f
    private var horizonAlpha = Float.NaN
    private var visible = true
    @JvmField
    var active = true
    private var whiteAlpha = 1f
    /**
     * Drives whiteAlpha through WhiteAlphaProperty, so each animated value goes through
     * setWhiteAlpha and queues the all flag.
     */
    private val whiteAlphaProperty = ValueAnimator2.ofFloat(this, WhiteAlphaProperty())
    @JvmField
    var landscapeModel = landscapeContext.model
    /**
     * The batch being collected. It is null when nothing is queued; getPendingChanges creates it
     * and validate hands it off and resets it.
     */
    private var pendingChanges: DebugSettings? = null
    private val validationThread = Validator(::validate, "SkyModel.validate()")
    private var gradientPointsCache: ArrayList<ColorStop>? = null
    /**
     * NaN means off. Otherwise getSunXForAzimuth spreads azimuths over a span this wide, centred
     * in the view.
     */
    private var leftEdge = Float.NaN
    /**
     * The altitude in degrees that getSunYForAltitude maps to the sky top. It is 40 until
     * updateSunTime sets it, and the setter keeps it within 1 to 90.
     */
    private var sunVerticalAngleRange = 40f
    /**
     * NaN means no override. When set, getSunAltitude returns it, and getSunYForAltitude drops the
     * ceiling offset and uses 0 as the top.
     */
    private var sunAltitudeOverride = Float.NaN
    /**
     * A four-point altitude-to-y curve, rewritten on every getSunYForAltitude call before it is
     * sampled.
     */
    private val gradientStops = CurveBase(arrayOf(
        CurvePoint(0f, 0), CurvePoint(0f, 0f), CurvePoint(0f, 0f), CurvePoint(0f, 0f)))
    private val gradientProvider = SkyGradientProvider()
    private val sunHeightCurve = NoonCurve()
    private val sunColorCurve = SunriseGradient()
    private val horizonCurve = WarmCurve()
    /**
     * The degree span that mapElevation compresses 0 to 90 into; elevationToY places this value at
     * the top of the sky area.
     */
    private val elevationRange = 20f
    private var displayScale = 1f
    private var sunTrackingEnabled = true
    private var skyColor = 0xe0e0e0
    private var horizonColor = 0x9daab2
    private var lightScale = 1f
    /**
     * When not NaN, getHorizonHeight returns this instead of sampling horizonCurve.
     */
    @JvmField
    var cachedHorizonHeight = Float.NaN
    private val tmpColor = ColorWithAlpha()

    /**
     * Runs on each context change. It records the delta, drops the cached gradient on full or
     * astro changes, flags mist on humidity or visibility changes, and recomputes the noon-based
     * range when time or location changes.
     */
    private val listener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta
            val changes = getPendingChanges()
            changes.contextDelta = delta
            val landscapeDelta = delta.landscapeDelta

            if (delta.all || landscapeDelta?.astro == true) {
                gradientPointsCache = null
            }

            if (delta.humidity || delta.visibility) {
                changes.mist = true
                gradientPointsCache = null
            }

            val geoDelta = landscapeDelta?.locationDelta
            if (delta.all || landscapeDelta?.all == true || delta.time || geoDelta?.all == true || geoDelta?.info == true) {
                updateSunTime()
            }
        }
    }

    // Components
    private val mistCover: SkyMistCover

    /**
     * mistCover is built first, so its own listener is registered before this one. updateSunTime
     * runs once so the angle range fits the current place before any change arrives.
     */
    init {
        mistCover = SkyMistCover(this)
        updateSunTime()
        landscapeContext.onChange.add(listener)
    }

    /**
     * Converts the sun azimuth to a horizontal coordinate.
     */
    private fun getSunXForAzimuth(azimuth: Float): Float {
        if (width.isNaN()) {
            severe("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }
        val info = landscapeModel.location.currentInfo
        if (info == null) {
            severe("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        // A latitude of exactly 0 takes the southern branch, which shifts the azimuth by 180. With
        // width 1000 and no leftEdge, azimuth 90 gives x 250 in the north and 270/360 of 1000 =
        // 750 in the south.
        val latitude = info.dataSource.latitude
        var angle = if (latitude > 0.0) azimuth else (azimuth + 180f) % 360f
        val ratio = angle / 360f
        var binWidth = width
        // With leftEdge set, the span is centred: width 1000, leftEdge 800 and ratio 0.25 give 100
        // + 200 = 300.
        if (!leftEdge.isNaN()) {
            binWidth = leftEdge
        }
        return (width - binWidth) / 2 + binWidth * ratio
    }

    private fun setSunVerticalAngleRange(angle: Float) {
        // An out-of-range angle is logged and ignored, so the previous range stays in place.
        if (angle < 1 || angle > 90) {
            severe("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=" + angle)
            return
        }
        sunVerticalAngleRange = angle
    }

    private fun altitudeToHeight(altitude: Float): Float {
        // Used both by getSunHeight and for the below-horizon point in getSunYForAltitude.
        val normalized = sunHeightCurve.valueAt(altitude) as Float
        return normalized * 66f
    }

    /**
     *  converts azimuth to horizontal pixels coordinate
     */
    private fun azimuthToX(azimuth: Double): Float {
        // Throws when location info is missing, where getSunXForAzimuth returns NaN. leftEdge is
        // not applied here.
        return checkNotNull(landscapeModel.location.currentInfo).dataSource.latitude.let {
            if (it > 0.0) {
                width * azimuth / 360
            } else {
                width * ((azimuth + 180) % 360) / 360
            }
        }.toFloat()
    }

    /**
     * Fills p in place and returns it. x comes from the sun azimuth and y from getSunAltitude, so
     * an override moves the sun only vertically. The result is unscaled; getScaledSunPosition
     * multiplies it by displayScale.
     */
    fun getSunPosition(p: Vec2): Vec2 {
        val cache = sunPositionCache
        if (cache != null) {
            p.data[0] = cache.data[0]
            p.data[1] = cache.data[1]
            return p
        }
        val azimuth = landscapeModel.astro.state.sun.azimuth
        val elevation = getSunAltitude().toDouble()
        p.data[0] = getSunXForAzimuth(azimuth.toFloat())
        p.data[1] = getSunYForAltitude(elevation)
        return p
    }

    private fun getSunYForAltitude(altitude: Double): Float {
        val yMax = height
        var yMin = 0f

        // Define "yMin" offset
        if (sunAltitudeOverride.isNaN()) {
            // The sky top sits at the context ceiling in unscaled pixels, but never closer than
            // 132 px to the bottom. For example, height 600, ceilingHeight 100 and scale 1 give
            // yMin 100.
            val ceilingHeight = Math.min(landscapeContext.ceilingHeight / displayScale, yMax - 132f)
            yMin = ceilingHeight
        }
        val deltaAltitude = -0.8333333f
        // At -0.8333 degrees the sun is placed half its altitudeToHeight value below the bottom
        // edge, compared with exactly at the edge at 0 degrees.
        val yMax2 = yMax + altitudeToHeight(deltaAltitude) / 2
        val maxAltitude = sunVerticalAngleRange

        // The points ascend in altitude, because updateSunTime only passes ranges of 10 or more,
        // which is above the 8 degree point.
        gradientStops.xVector[0] = deltaAltitude
        gradientStops.yVector[0] = yMax2

        gradientStops.xVector[1] = 0f
        gradientStops.yVector[1] = yMax

        // With yMax 600 and yMin 100, altitude 0 gives 600, 8 gives 534 and the range altitude
        // gives 100.
        gradientStops.xVector[2] = 8f
        gradientStops.yVector[2] = yMax - 66f

        gradientStops.xVector[3] = maxAltitude
        gradientStops.yVector[3] = yMin

        // Below -0.8333 the line through the first and last points is extended, so y keeps growing
        // past yMax2 as the sun sinks.
        return if (altitude < deltaAltitude) {
            (yMax2 - (altitude - deltaAltitude) * (yMax2 - yMin) / (maxAltitude - deltaAltitude)).toFloat()
        } else {
            gradientStops.valueAt(altitude.toFloat()) as Float
        }
    }

    /**
     * Updates the sun vertical angle range from the sun position at the local noon.
     */
    private fun updateSunTime() {
        val location = landscapeModel.location
        val sunMoonComputer = location.sunMoonStateComputer
        var moment = landscapeModel.moment
        val offset = moment.getLocalTime()
        // get moment for the local noon
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        calendar.setTimeInMillis(offset)
        calendar.set(Calendar.HOUR_OF_DAY, 12)
        val localNoonMoment = calendar.getTimeInMillis()
        // This leaves sunMoonStateComputer set to that noon instant.
        sunMoonComputer.setTime(TimeUtils.localToGmt(localNoonMoment, moment.getTimeZone()))

        // Vertical angle range depends on the sun altitude at the local noon
        val info = location.currentInfo
        // Without location info the range keeps its previous value.
        if (info != null) {
            val eqDecl = sunMoonComputer.getSunEquatorial(info.dataSource)
            // The declination seen from the place is the noon altitude (SunCalculator.getSunEquatorial);
            // under 10, negative in the polar night, it is raised to 10 before it reaches the setter.
            setSunVerticalAngleRange(Math.max(10.0, eqDecl.declination).toFloat())
            // Any range under 10 is then raised to 10.
            if (sunVerticalAngleRange < 10) {
                setSunVerticalAngleRange(10f)
            }
        }
    }

    private fun validate() {
        val changes = pendingChanges ?: return
        val result = DeltaEvent(Event.defaultType(), changes)
        // The batch is detached before dispatch, so changes that listeners queue while handling
        // the event start a new batch instead of joining the one being sent.
        pendingChanges = null
        eventDispatcher.dispatch(result)
    }

    /**
     * Keeps elevations up to three quarters of range as they are and squeezes the rest, up to 90,
     * into the last quarter. With range 20, 15 stays 15, 45 becomes 15 + 5*30/75 = 17 and 90
     * becomes 20. Values over 90 are logged and treated as 90; negative values pass through.
     */
    private fun mapElevation(elevation: Double, range: Float): Double {
        val scale = range / 4
        val base = range * 3 / 4
        val value = if (elevation > 90) {
            severe("elevation > 90, value=$elevation")
            90.0
        } else {
            elevation
        }
        val thr = base.toDouble()
        val slope = (90 - base).toDouble()
        return if (value > thr) thr + scale * (value - thr) / slope else value
    }

    fun elevationToY(elevation: Float): Float = elevationToY(elevation.toDouble())

    /**
     * Puts 0 at the view bottom and elevationRange at the top of a sky area that ends 33 px below
     * the scaled ceiling and is at least 132 px tall. For example, height 600, ceiling 100 and
     * scale 1 give a sky height of 467, so 10 lands at y 366.5.
     */
    fun elevationToY(elevation: Double): Float {
        val ceilingHeight = 33f + (landscapeContext.ceilingHeight / displayScale)
        val skyHeight = Math.max(132f, height - ceilingHeight).toDouble()
        val pixels = elevation / elevationRange * skyHeight
        return height - pixels.toFloat()
    }

    /**
     * Creates the batch on demand and invalidates the validator on every call, so even a caller
     * that sets no field marks the model for validation.
     */
    fun getPendingChanges(): DebugSettings {
        var changes = pendingChanges
        if (changes == null) {
            changes = DebugSettings()
            pendingChanges = changes
        }
        validationThread.invalidate()
        return changes
    }

    /**
     * Sets the sun altitude override in degrees.
     */
    fun setSunAltitudeOverride(value: Float) {
        // Unlike the other setters, this one also asks the validator to validate right after
        // touching the batch.
        if (sunAltitudeOverride == value) return
        sunAltitudeOverride = value
        getPendingChanges()
        requestValidation()
    }

    fun setOffset(x: Float, y: Float) {
        if (offsetX == x && offsetY == y) return
        offsetX = x
        offsetY = y
        getPendingChanges().setPaused(true)
    }

    fun setDisplayScale(z: Float) {
        if (this.displayScale == z) return
        this.displayScale = z
        getPendingChanges().size = true
    }

    fun setVisible(h: Boolean) {
        if (visible == h) return
        visible = h
        getPendingChanges().all = true
    }

    fun setSize(w: Float, h: Float) {
        if (w.isNaN() || w <= 0) {
            analyticsAssert("SkyModel.setSize(), unexpected width", "width=" + w)
            return
        }
        // A bad height is rejected only while a banner is shown; otherwise NaN or 0 is stored.
        if ((h.isNaN() || h <= 0) && AdsState.bannerShown) {
            analyticsAssert("SkyModel.setSize(), unexpected height", "height=" + h)
            return
        }
        if (width == w && height == h) return
        width = w
        height = h
        getPendingChanges().size = true
        // Makes the mist stops rebuild on next use, and through markDirty also queues the mist
        // flag.
        mistCover.invalidate()
    }

    fun setLeftEdge(p: Float) {
        if (leftEdge == p) return
        // Affects only getSunXForAzimuth and queues no change.
        leftEdge = p
    }

    fun setHorizonAlpha(g: Float) {
        horizonAlpha = g
    }

    fun setWhiteAlpha(j: Float) {
        if (whiteAlpha == j) return
        whiteAlpha = j
        getPendingChanges().all = true
    }

    fun requestValidation() {
        validationThread.validate()
    }

    /** The shots' sun beam at [sunPositionCache]: the whole sky is drawn again with it. */
    fun applySunBeam() {
        getPendingChanges().all = true
    }

    /**
     * The same as requestValidation; it clears no cache.
     */
    fun invalidate() = requestValidation()

    fun markDirty() {
        getPendingChanges().mist = true
    }

    fun isOvercast(): Boolean {
        // Only a cloud cover of exactly 1 counts as overcast.
        return landscapeModel.weather.sky.getCloudCover() == 1f
    }

    /** The sun's disc is up: its altitude is above the one where it has fully set (its top at the horizon). */
    fun isTwilight(): Boolean = getSunAltitude() > SUN_SET_ALTITUDE

    /** Day, by the sun light's own bound (no planes fly then): the sun at most 6 degrees below the horizon. */
    fun isDay(): Boolean = getSunAltitude() >= -6f

    /** The sun is above the horizon: the sky is fully lit and hides the moon. */
    fun isDayFullyLit(): Boolean = getSunAltitude() >= 0f

    /** The sky's mist by height ([SkyMistCover.getColorAt]), which the planes are seen through. */
    fun getAtmosphere(): SkyMistCover = mistCover

    /**
     * Uses the same bound as isDay, but returns false under full overcast.
     */
    fun isSunLightVisible(): Boolean {
        if (isOvercast()) return false
        return getSunAltitude() >= -6f
    }

    /**
     * Uses the moon-based getElevation, not the sun's altitude.
     */
    fun getSkyColorAtCurrentElevation(): Int {
        val y = elevationToY(getElevation().toDouble())
        return getColorForRatio(y)
    }

    fun dispose() {
        landscapeContext.onChange.remove(listener)
        mistCover.dispose()
        if (whiteAlphaProperty.isRunning) {
            whiteAlphaProperty.end()
        }
    }

    /**
     * Walks the stops in list order and interpolates between the last stop below ratio and the
     * first stop at or above it. For example, stops at 0 and 128 with ratio 64 give k 0.5. A ratio
     * at or before the first stop returns that stop's colour, a ratio past the last stop returns
     * -1, and values outside 0 to 255 throw.
     */
    fun getGradientColor(ratio: Int): Int {
        if (ratio < 0 || ratio > 255) throw RuntimeException("ratio is out of range, ratio=$ratio")
        var previous: ColorStop? = null
        for (gradientItem in getGradientPoints()){
            if (ratio <= gradientItem.ratio) {
                return if (previous == null) gradientItem.color
                else {
                    val k = (1.0f * ratio - previous.ratio) / (gradientItem.ratio - previous.ratio)
                    ColorUtil.interpolate(previous.color, gradientItem.color, k)
                }

            } else {
                previous = gradientItem
            }
        }
        // Ratio was not found in the gradient!
        return -1
    }

    fun getLightScale(): Float = lightScale

    /**
     * Must run on the renderer thread. The base stops come from gradientProvider at the real sun
     * elevation, ignoring any override. Each stop is then blended toward the mist colour at its
     * own ratio by the mist alpha. The returned list is the cache itself, so changes made by
     * callers persist until the listener clears it.
     */
    fun getGradientPoints(): ArrayList<ColorStop> {
        val context = landscapeContext
        context.renderer.threadController.checkThread()
        if (gradientPointsCache != null) return gradientPointsCache!!
        context.renderer.threadController.checkThread()
        val elevation = landscapeModel.astro.state.sun.elevation
        // Calculate gradient basecolors
        val basecolors = gradientProvider.getPoints(elevation.toFloat()) as ArrayList<ColorStop>
        // Correct values according mist
        val gradient = mistCover.getGradientPoints()
        if (gradient != null) {
            for (point in basecolors) {
                GradientUtil.getLinearAlphaColor(gradient, point.ratio, tmpColor)
                val currentColor = point.color
                point.color = ColorUtil.interpolate(currentColor, tmpColor.color, tmpColor.alpha)
            }
        }
        gradientPointsCache = basecolors
        return gradientPointsCache!!
    }

    fun getHeight(): Float {
        return height
    }

    fun getAmbientLevel(): Float {
        return ambientLevel
    }

    fun getMistCover(): SkyMistCover {
        return mistCover
    }

    fun getHorizonHeight(): Float {
        if (!cachedHorizonHeight.isNaN()) return cachedHorizonHeight
        val elevation = getElevation().toDouble()
        // Samples the horizon curve at the moon-based getElevation and scales the result by 64.
        val heightRatio = horizonCurve.valueAt(elevation.toFloat()) as Float
        return heightRatio * 64f
    }

    /**
     * Returns the moon position before display scaling
     */
    /** The size of the sun's and moon's disc: SunBox's base 66 px disc at the display scale. */
    fun getDiscSize(): Float = 66f * displayScale

    /**
     * Fills p in place. x comes from the moon azimuth through azimuthToX, which ignores leftEdge,
     * and y from getElevation through elevationToY. The result is unscaled.
     */
    fun getMoonPosition(p: Vec2): Vec2 {
        val cache = moonPositionCache
        if (cache != null) {
            p.data[0] = cache.data[0]
            p.data[1] = cache.data[1]
            return p
        }
        val moonPos = landscapeModel.astro.state.moon
        val azimuth = moonPos.azimuth
        val elevation = getElevation()
        p.data[0] = azimuthToX(azimuth.toDouble())
        p.data[1] = elevationToY(elevation.toDouble())
        return p
    }

    fun getScaledMoonPosition(p: Vec2): Vec2 {
        val position = getMoonPosition(p)
        position.data[0] *= displayScale
        position.data[1] *= displayScale
        return position
    }

    fun getElevation(): Float {
        // The moon's elevation compressed by mapElevation, so elevations from 0 to 90 give 0 to
        // 20.
        val degrees = landscapeModel.astro.state.moon.elevation
        return mapElevation(degrees.toDouble(), elevationRange).toFloat()
    }

    fun getHorizonColor(): Int {
        return horizonColor
    }

    fun getSkyColor(): Int {
        return skyColor
    }

    fun getDisplayScale(): Float {
        return displayScale
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun getHorizonAlpha(): Float {
        return horizonAlpha
    }

    fun getOffsetX(): Float {
        return offsetX
    }

    fun getOffsetY(): Float {
        return offsetY
    }

    fun getWhiteAlpha(): Float {
        return whiteAlpha
    }

    fun getWhiteAlphaProperty(): ValueAnimator2 {
        return whiteAlphaProperty
    }

    /**
     * Returns sky color for the specified "ratio" from the color gradient.
     */
    fun getColorForRatio(y: Float): Int {
        if (height == 0f) return 0xFFFFFF
        // y is taken as a fraction of height and scaled to 0 to 255: height 600 and y 150 give
        // 63.75. A height of 0 or a failed lookup gives white.
        val ratio: Float = (y / height).coerceIn(0f, 1.0f) * 255f
        val alphaColor: ColorWithAlpha? = GradientUtil.getLinearAlphaColor(getGradientPoints(), ratio, tmpColor)
        if (alphaColor == null) {
            severe("alphaColor is null")
            return 0xFFFFFF
        }
        return alphaColor.color
    }

    fun getSunColor(): Int {
        var altitude = getSunAltitude()
        return sunColorCurve.valueAt(altitude) as Int
    }

    fun getSunHeight(): Float {
        val altitude = getSunAltitude()
        return altitudeToHeight(altitude)
    }

    /**
     * Returns the sun altitude, or the override when it is set.
     */
    fun getSunAltitude(): Float {
        // A set override also drives getSunColor, getSunHeight, getSunPosition and the day and
        // twilight tests.
        if (!sunAltitudeOverride.isNaN()) {
            return sunAltitudeOverride
        }
        return landscapeModel.astro.state.sun.elevation.toFloat() // in degrees
    }

    // Returns the sun position multiplied by the display scale
    fun getScaledSunPosition(p: Vec2): Vec2 {
        val position = getSunPosition(p)
        position.data[0] *= displayScale
        position.data[1] *= displayScale
        return position
    }

    fun isSunTrackingEnabled(): Boolean = sunTrackingEnabled

    fun getWidth(): Float {
        return width
    }

    /**
     * Lets ValueAnimator2 read and write whiteAlpha through the public getter and setter, so
     * animation frames queue changes just like direct calls.
     */
    private class WhiteAlphaProperty : Property("whiteAlpha") {
        override operator fun get(ob: Any?): Any? {
            return (ob as LandscapeEffects).getWhiteAlpha()
        }

        override operator fun set(ob: Any?, value: Any?) {
            (ob as LandscapeEffects).setWhiteAlpha(value as Float)
        }
    }

    companion object {
        /** The sun's altitude when its top meets the horizon, as getSunYForAltitude places it. */
        private const val SUN_SET_ALTITUDE = -0.8333333f

        /** The mist's alpha as it shows over the sun, the moon and a plane. */
        fun adjustMistAlpha(t: Float): Float = alphaCurve(t)

        fun computeAlpha(t: Float): Float = alphaCurve(t)

        /**
         * An exponential ramp clamped to 0 to 1: t 0 gives about 0.037, t 0.5 about 0.19 and t 1
         * about 1.0.
         */
        fun alphaCurve(t: Float): Float {
            return Math.min(1f, Math.max(0f, Math.exp(3.2894 * t - 0.2).toFloat() * 0.045529f))
        }
    }

}
