package app.seasonal

import app.landscape4.BaseScreen

/**
 * Stand-in (start chain: AirportLandscape): the landscape's seasonal decoration, placed around an
 * origin at a scale between [minScale] and [maxScale]. What it shows in which season is shown
 * nowhere in the project, so it does nothing beyond [BaseScreen]: it keeps its distance, origin and
 * scale range.
 */
class SeasonalPart(distance: Float) : BaseScreen() {
    var originX = 0f
    var originY = 0f
    var minScale = 1f
    var maxScale = 1f

    init {
        setDistance(distance)
    }
}
