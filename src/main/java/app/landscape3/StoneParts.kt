package app.landscape3

import seasons.SnowLandscapePart

/** A stone's place in depth: its distance, as the foreground stones set it. */
internal var SnowLandscapePart.y: Float
    get() = getDistance()
    set(value) = setDistance(value)
