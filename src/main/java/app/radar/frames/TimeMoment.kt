package app.radar.frames

/** The radar frame under the name that the tile overlays use. */
typealias TimeMoment = RadarFrame
