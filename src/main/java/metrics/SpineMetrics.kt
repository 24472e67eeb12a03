package metrics

/**
 * The measures of a landscape's skeleton scenes (GrandpaHomeScene): the depth of the floor they
 * stand on. No landscape gives one, so the floor is at depth 0 (README).
 */
class SpineMetrics(private val floorZ: Float = 0f) {
    fun getFloorZ(): Float = floorZ
}
