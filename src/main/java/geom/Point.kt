package geom

/** A point of the display tree's coordinates (x, y in data), as the inspector tutorial names it. */
typealias Point = app.geometry.Vec2
