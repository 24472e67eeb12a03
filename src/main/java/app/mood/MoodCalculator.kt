package app.mood

import app.geometry.BezierMath
import app.util.Clock
import landscape.Landscape
import app.village.VillageArena
import grandpa.GrandpaActor
import kotlin.math.max
import app.random.SeededRandom
import app.random.RandomSource
import rs.lib.mp.pixi.ColorRectangle
import time.TimeUtils
import app.village.VillageLandscape

/**
 * Encapsulates the logic for calculating grandpa's mood based on the weather.
 */
class MoodCalculator(private val landscape: Landscape) {
    enum class HatType {
        NAKED,
        HEADBAND,
        WINTER_HAT,
    }

    private var updateCount = 0

    /**
     * Lazy casts throw on first use if the landscape is not a VillageLandscape.
     */
    private val villageLandscape: VillageArena by lazy { (landscape as VillageLandscape).arena2 }
    private val intensity: RandomSource by lazy { SeededRandom(Clock.now().toInt()) }
    private val villageState: GrandpaActor by lazy { (landscape as VillageLandscape).arena2.grandpa as GrandpaActor }
    private val moodIndicator: ColorRectangle? by lazy { villageState.getChildByNameOrNullRecursive("mood_indicator") as ColorRectangle? }
    private val isEvenUpdate
        get() = updateCount.rem(2) == 0
    private var hat: HatType? = null
    /**
     * Starts at a random value from the clock-seeded source.
     */
    private var mood: Float = intensity.nextFloat()
    /**
     * Advances the update counter and returns the indicator frame for the current mood band.
     */
    val moodFrame: Int
        get() {
            // Every read increments the counter, so consecutive reads alternate frames in bands 1
            // and 2.
            updateCount++
            when (moodBand) {
                0 -> return 0
                // Below 0.25 band 1 stays on frame 2 instead of alternating.
                1 -> return if (mood < 0.25f) {
                    2
                } else if (isEvenUpdate) {
                    2
                } else 0
                2 -> return if (isEvenUpdate) {
                    1
                } else 0
                3 -> return 1
                else -> return 0
            }
        }
    val moodScale: Float
        get() {
            // Rises toward 0 mood and again above 0.5, so both extremes enlarge the indicator.
            val low = BezierMath.inverseLerp(mood, 0.1f, 0f)
            val big = BezierMath.inverseLerp(mood, 0.5f, 1f)
            return low + big
        }

    val moodDecay: Float
        get() = BezierMath.inverseLerp(mood, 0.5f, 0f)

    /**
     * Mood band:
     * - 0 - mood below 0.1
     * - 1 - mood below 0.5
     * - 2 - mood below 0.9
     * - 3 - otherwise
     */
    val moodBand: Int
        get() {
            val mood = mood
            return if (mood < 0.1f) {
                0
            } else if (mood < 0.5f) {
                1
            } else if (mood < 0.9f) {
                2
            } else {
                3
            }
        }

    fun getMood(): Float {
        return mood
    }

    // no mood left: decreaseMood's floor (GrandpaWander picks activities only with some mood)
    val isNone: Boolean
        get() = mood <= 0f

    fun tryStretchGrandpa(): Boolean {
        if (landscape.context.isPreview) return false
        val h = landscape.context.moment
        if (!h.getTimeZone().isNaN()) {
        } else {
            throw IllegalStateException("Check failed.")
        }
        val localTime = h.getLocalTime()
        if (!TimeUtils.isUnset(localTime)) {
        } else {
            throw IllegalStateException("Check failed.")
        }
        val hour = TimeUtils.getHour(localTime)
        // Stretching is allowed at most once per day and only up to hour 10; the day stamp is
        // written when it returns true.
        if (hour <= 10) {
            val now = landscape.context.moment.getGmt()
            val info = landscape.requireInfo()
            val timestamp = TimeUtils.getDay(now)
            val lastTimestamp = TimeUtils.getDay(info.getTimestamp("grandpa_stretch_timestamp"))
            if (lastTimestamp == timestamp) {
                return false
            }
            info.setGmtTimestamp("grandpa_stretch_timestamp")
            return true
        }
        return false
    }

    fun getHat(): HatType {
        hat?.let {
            return it
        }
        val wind = landscape.context.weather
        val T = wind.temperature.getValue()
        // 15 and above gives no hat, 5 to under 15 a headband, below 5 a winter hat.
        if (T >= 15) {
            return HatType.NAKED
        }
        if (T >= 5) {
            return HatType.HEADBAND
        }
        return HatType.WINTER_HAT
    }

    val isStrongWind: Boolean
        get() {
            val windMs = landscape.context.weather.wind.speed.getValue()
            return windMs > 27
        }

    val isSnowy: Boolean
        get() = landscape.context.weather.isSnowing

    /**
     * Updates mood based on the current weather.
     */
    fun updateMood() {
        val weather = landscape.context.weather
        val sky = weather.sky
        val precipitation = sky.precipitation
        val visibility = weather.visibility.getDistance()
        var precipDensity = 0f
        if (precipitation.isAnyPrecipitation()) {
            precipDensity = precipitation.getDensity()
        }
        val cloudsState = sky.clouds.getValue()
        if (precipitation.isAnyPrecipitation() && !precipitation.isSnow() && precipDensity > 0.1f) {
            mood = 0.1f + 0.3f * intensity.nextFloat()
        } else if (!precipitation.isSnow() && sky.isOvercast || !(visibility > 2000f) || !(weather.temperature.getValue() <= 38f) || !(weather.wind.speed.getValue() <= 12f)) {
            if (visibility <= 2000f) {
                // Maps visibility 0..2000 to 0.3..0.5, e.g. 1000 gives 0.4.
                mood = 0.3f + 0.2f * (visibility / 2000)
            }
        } else {
            var min: Float
            var range: Float
            if (precipDensity <= 0.1f && (cloudsState == "clear" || cloudsState == "fair")) {
                min = 0.9f
                range = 0.1f * intensity.nextFloat()
            } else {
                min = 0.5f
                range = 0.5f * intensity.nextFloat()
            }
            mood = min + range
        }

        if (landscape.context.season.id == "autumn") {
            // Autumn lowers mood by up to 10%.
            mood = (mood * (1 - 0.1f * intensity.nextFloat())).toFloat()
        }
    }

    fun decreaseMood(delta: Float) {
        // Negative deltas are ignored so mood never increases here, and it is clamped at 0.
        mood = mood - max(delta, 0f)
        if (mood < 0) {
            mood = 0.0f
        }
    }

    companion object

    // the controller as the bench and woodcutter scenes read it
    /** The morning stretch may happen now ([tryStretchGrandpa]; the day is stamped when it may). */
    val isEnabled: Boolean
        get() = tryStretchGrandpa()

    /** The grandpa's skill at work: his mood (the less of it, the more he wipes his brow, as the mowing scene does). */
    fun getSkill(): Float = getMood()

    /** The mood band (0 to 3, [moodBand]) as the woodcutter's pauses read it. */
    fun getLevel(): Int = moodBand

    /** The chickens come to peck around navigation node [nodeId] (the bench: the grandpa feeds them). */
    fun feedChickens(nodeId: Int) {
        villageLandscape.chickenFlock.placeChickens(villageLandscape.navGraph.getNode(nodeId).pos)
    }
}
