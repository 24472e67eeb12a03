/*
 * Assigns consecutive integer ids to weather icon frames, starting at 0 in declaration order, and
 * keeps a names array indexed by those ids. The helpers sort ids into rain and snow families,
 * convert between a base precipitation id and its light or heavy variant, pick a drawing layer and
 * map an intensity to an opacity. Callers get ids only through the getters. Because the values
 * follow declaration order, inserting a field shifts every later id.
 */
package app.weather3

import app.util.GuideGate
import rs.core.severe

/**
 * Holds weather icon ids.
 */
object WeatherIcons {
    /**
     * count must be declared first; each initializer below reads and increments it in order, so
     * clear = 0, lightRain = 9, thunderstorm = 15, wind = 25, bounds = 26, and count ends at 27.
     */
    private var count = 0
    private val clear = count++
    private val fair = count++
    private val partlyCloudy = count++
    private val mostlyCloudy = count++
    private val clearNight = count++
    private val fairNight = count++
    private val partlyCloudyNight= count++
    private val mostlyCloudyNight = count++
    private val cloudy = count++
    private val lightRain = count++
    private val rain = count++
    private val heavyRain = count++
    private val lightSnow = count++
    private val snow = count++
    private val heavySnow = count++
    private val thunderstorm = count++
    private val unsupported = count++
    private val dust = count++
    private val fog = count++
    private val haze = count++
    private val smoke = count++
    private val thickMist = count++
    private val precipitationCloud = count++
    private val thunderCloud = count++
    private val lock = count++
    private val wind = count++

    private val bounds = count++
    private var names = Array(count) { "" }.also {
        it[clear] = "clear"
        it[fair] = "fair"
        it[partlyCloudy] = "partlyCloudy"
        it[mostlyCloudy] = "mostlyCloudy"
        it[clearNight] = "clear_night"
        it[fairNight] = "fair_night"
        it[partlyCloudyNight] = "partlyCloudy_night"
        it[mostlyCloudyNight] = "mostlyCloudy_night"
        it[cloudy] = "cloudy"
        it[lightRain] = "lightRain"
        it[rain] = "rain"
        it[heavyRain] = "heavyRain"
        it[lightSnow] = "lightSnow"
        it[snow] = "snow"
        it[heavySnow] = "heavySnow"
        it[thunderstorm] = "thunderstorm"
        it[unsupported] = "unsupported"
        it[dust] = "dust"
        it[fog] = "fog"
        it[haze] = "haze"
        it[smoke] = "smoke"
        it[thickMist] = "thickMist"
        it[precipitationCloud] = "precipitationCloud"
        it[thunderCloud] = "thunderCloud"
        it[lock] = "lock"
        it[bounds] = "bounds"
    }

    @JvmStatic
    fun toOpacity(intensity: Float): Float {
        // A NaN intensity means full opacity, 1.
        if (intensity.isNaN())
            return 1f

        return GuideGate.map(
            intensity,
            0.35f, 0.8f,
            0.5f, 1.0f
        )
    }

    @JvmStatic
    fun isWarning(frameIndex: Int): Boolean {
        // A warning is any rain or snow variant, thunderstorm or wind; thunderCloud and
        // precipitationCloud are not warnings.
        return isRain(frameIndex) || isSnow(frameIndex) ||
                frameIndex == thunderstorm || frameIndex == wind
    }

    fun isRain(frameIndex: Int): Boolean {
        return frameIndex == rain || frameIndex == lightRain || frameIndex == heavyRain
    }

    private fun isSnow(frameIndex: Int): Boolean {
        return frameIndex == snow || frameIndex == lightSnow || frameIndex == heavySnow
    }

    fun withIntensity(frameIndex: Int, intensity: String): Int {
        // For example, withIntensity(lightRain, "heavy") finds type rain and returns heavyRain,
        // and withIntensity(heavySnow, "regular") returns snow.
        val type = precipitationTypeOf(frameIndex)
        // Ids that are not precipitation are logged as severe and returned unchanged.
        if (type == -1) {
            severe("Not a precipitation, type=$type, frameIndex=$frameIndex")
            return frameIndex
        }

        if (intensity == "regular")
            return type

        // Wind and thunderstorm have no light or heavy variants, and neither does any intensity
        // string other than the three handled; in those cases the id falls through and comes back
        // unchanged.
        if (type == rain) {
            if (intensity == "light") return lightRain
            if (intensity == "heavy") return heavyRain
        } else if (type == snow) {
            if (intensity == "light") return lightSnow
            if (intensity == "heavy") return heavySnow
        }

        return frameIndex
    }

    fun intensityOf(frameIndex: Int): String {
        // Every id without a light or heavy variant, including ids that are not precipitation,
        // reports "regular".
        if (frameIndex == lightRain || frameIndex == lightSnow)
            return "light"
        if (frameIndex == heavyRain || frameIndex == heavySnow)
            return "heavy"

        return "regular"
    }

    fun precipitationTypeOf(frameIndex: Int): Int {
        // Wind and thunderstorm are their own types. Every other id outside the rain and snow
        // families, including thunderCloud and precipitationCloud, gives -1.
        if (frameIndex == wind)
            return wind

        if (isRain(frameIndex))
            return rain

        if (isSnow(frameIndex))
            return snow

        if (frameIndex == thunderstorm)
            return thunderstorm

        return -1
    }

    fun getClear(): Int {
        return clear
    }

    fun getClearNight(): Int {
        return clearNight
    }

    fun getFair(): Int {
        return fair
    }

    fun getFairNight(): Int {
        return fairNight
    }

    fun getFog(): Int {
        return fog
    }

    fun getHeavyRain(): Int {
        return heavyRain
    }

    fun getHeavySnow(): Int {
        return heavySnow
    }

    // Layer 5 for rain, thunderstorm and wind, 4 for snow, 0 otherwise.
    fun getIconLayer(frame: Int): Int {
        return if (isRain(frame) || frame == thunderstorm || frame == wind)
            5
        else if (isSnow(frame))
            4
        else
            0
    }

    fun getLightRain(): Int {
        return lightRain
    }

    fun getLightSnow(): Int {
        return lightSnow
    }

    fun getMostlyCloudy(): Int {
        return mostlyCloudy
    }

    fun getMostlyCloudyNight(): Int {
        return mostlyCloudyNight
    }

    fun getCloudy(): Int {
        return cloudy
    }

    fun getPartlyCloudy(): Int {
        return partlyCloudy
    }

    fun getPartlyCloudyNight(): Int {
        return partlyCloudyNight
    }

    fun getPrecipitationCloud(): Int {
        return precipitationCloud
    }

    fun getRain(): Int {
        return rain
    }

    fun getSnow(): Int {
        return snow
    }

    fun getWind(): Int {
        return wind
    }

    fun getThickMist(): Int {
        return thickMist
    }

    fun getThunderstorm(): Int {
        return thunderstorm
    }

    fun getUnsupported(): Int {
        return unsupported
    }
}
