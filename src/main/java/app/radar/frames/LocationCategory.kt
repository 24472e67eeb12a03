package app.radar.frames

/** The radar region of a location; it picks the radar layer (TileOverlayController.getRadarLayer). */
enum class LocationCategory {
    UNITED_STATES,
    EU,
    AUSTRALIA,
    EASTERN_ASIA,

    /** A location of no region above: the global precipitation layer. */
    OTHER
}
