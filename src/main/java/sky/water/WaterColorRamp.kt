package sky.water

import app.color.ColorSpline

/** The water's colour ramps by name (app.landscape3.WaterPart): the default is the day ramp, as the pond's. */
object WaterColorRamp {
    @JvmField
    val DEFAULT: ColorSpline = DayColorRamp.INSTANCE
}
