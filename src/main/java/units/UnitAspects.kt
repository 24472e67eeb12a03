package units

/**
 * The measures whose unit the user picks, in the order the units page lists them, with the label
 * of each (same index). "pressureLevel" is the level pressure is given for, not a unit.
 */
object UnitAspects {
    @JvmField
    val ids = listOf("temperature", "pressure", "pressureLevel", "wind_speed", "distance", "precipitation")

    @JvmField
    val names = listOf("Temperature", "Pressure", "Display pressure for", "Wind speed", "Visibility", "Precipitation")
}
