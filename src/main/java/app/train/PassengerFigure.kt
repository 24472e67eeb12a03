package app.train

import app.landscape4.LandscapeView
import math.range.NumericRangeBase
import app.random.RandomSource
import app.random.ActionSequence
import rs.core.p

class PassengerFigure(
    landscapeView: LandscapeView,
) : Train(landscapeView, "passenger") {

    private var brightness = 0f

    private val palette = ActionSequence(
        0.1f to 0x7c3131,
        0.3f to 0x385675,
        0.6f to 0x517840,
    )

    private val flipped = RandomSource.nextDouble() < 0.5

    private var colorIndex = -1

    fun getColorIndex(): Int {
        return colorIndex
    }

    fun getBrightness(): Float {
        return brightness
    }

    fun isFlipped() = flipped

    /**
     * Picks a color index once, then takes the brightness from the time of day with a random variation.
     */
    fun updateBrightness() {
        // -1 means no color yet. The palette is drawn from only once, unless setColorIndex set a
        // value first.
        if (colorIndex == -1) {
            colorIndex = palette.pick() as Int
        }
        var time = getContext().time.hour.toFloat()
        brightness = CrewSpawner.getPoseTimeline().valueAt(time) as Float
        // Below 0.5, a 20% roll doubles the value and a 10% roll forces 1. Otherwise they halve it
        // or force 0.1. For example, hour 5 gives 1/12, which doubles to 1/6.
        if (brightness < 0.5) {
            if (RandomSource.nextDouble() < 0.2) {
                brightness *= 2
            }
            if (RandomSource.nextDouble() < 0.1) {
                brightness = 1.0.toFloat()
            }
        } else {
            if (RandomSource.nextDouble() < 0.2) {
                brightness /= 2
            }
            if (RandomSource.nextDouble() < 0.1) {
                brightness = 0.1.toFloat()
            }
        }
        brightness = minOf(1.0.toFloat(), brightness)
    }

    fun setColorIndex(colorIndex: Int) {
        this.colorIndex = colorIndex
    }

    companion object {
        private var instanceCount = 0
    }

    init {
        // instanceCount is shared by all instances, so with four colors the fifth instance logs 0.
        p("testColorIndex=" + instanceCount % ColorPalettes.getColors().size)
        instanceCount++
    }

    // the passenger train as its carriages read it (Carriage)
    /** How full the carriages are (0 to 1): the hour's brightness ([updateBrightness]), the rush hours the fullest. */
    fun getPassengerDensity(): Float = brightness

    /** The carriages' wall colour: the colour picked ([getColorIndex]), or the palette's colour at an index that was set. */
    fun getWallColor(): Int {
        val colors = ColorPalettes.getColors()
        return if (colorIndex in colors.indices) colors[colorIndex] else colorIndex
    }

    /** Whether the carriages show their doorways: one train in two, as it was picked ([isFlipped]). */
    fun hasDoorways(): Boolean = flipped
}
