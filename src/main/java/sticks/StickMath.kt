package sticks

/**
 * How a wind turns into a stick's lean (seasons.HedgeRow: `compute(wind, 1.5f)`). No stick user shows
 * the rule, so the lean in degrees is the wind's speed times the factor (README "Where the code shows no rule").
 */
object StickMath {
    fun compute(wind: Float, factor: Float): Float = wind * factor
}
