package app.radar.frames

/**
 * The radar image layers that the app requests. [id] names the layer in the server's
 * capabilities and tile requests (the lower-case constant name; no caller states another).
 */
enum class RadarRequestApi {
    FORECA_EU_RADAR,
    FORECA_NA_RADAR,
    FORECA_AUSTRALIA_RADAR,
    FORECA_EASTERN_ASIA_RADAR,
    FORECA_PRECIP_FORECAST,
    FORECA_PRECIP_FORECAST_15MIN,
    NWS_RADAR;

    val id: String = name.lowercase()
}
