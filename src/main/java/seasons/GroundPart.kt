package seasons

/**
 * Stand-in (start chain: VillageLandscape): the ground, a [SnowLandscapePart] whose snow can be
 * forced on. Its third figure (2000 in the village) is shown nowhere else; it is kept and read by
 * nothing, and the part does nothing beyond [SnowLandscapePart].
 */
class GroundPart(id: String, stageProportion: Float, private val depthRange: Float) : SnowLandscapePart(id, stageProportion)
