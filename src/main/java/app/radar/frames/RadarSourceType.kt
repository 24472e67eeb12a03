package app.radar.frames

/** The radar source that analytics names and that the time badge tells apart. */
enum class RadarSourceType {
    FORECA,
    NWS_RADAR;

    val id: String = name.lowercase()
}
