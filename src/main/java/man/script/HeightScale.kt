package man.script

/**
 * Stand-in: the scale a street creature of a given height is drawn at (BoyCreature). How a height
 * maps to a scale is shown nowhere, so every height keeps the base scale.
 */
object HeightScale {
    fun scaleFor(height: Float): Float = 1f
}
