// Stand-in for the radar's tile server ("radar.<root domain>", the remote config's foreca_radar_base_url), which can't
// be reached here (README "Stand-ins"): the part of WeatherServer that answers the radar's calls (CapabilitiesLoadTask,
// net.bridatro.RadarApi), computed from the request:
//   api/v1/capabilities  the image layers the app names (app.radar.frames.RadarRequestApi), each with its zoom extent
//                        (4 to 6) and its times: every 15 minutes from 2 hours before the request's time to 6 hours
//                        after it (UTC, "yyyy-MM-ddTHH:mm:ss"), the current one the quarter hour the request came in;
//   api/v1/image/tile/<z>/<x>/<y>/<time>/<layer>  a placeholder tile: a 256-pixel PNG of one see-through colour, its
//                        shade from the tile's time (each frame its own).
package weatherserver

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class RadarServer {
    private val layers = listOf("foreca_eu_radar", "foreca_na_radar", "foreca_australia_radar", "foreca_eastern_asia_radar",
        "foreca_precip_forecast", "foreca_precip_forecast_15min")
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /** The answer to [path] (JSON or a tile's bytes), or null. */
    fun answer(path: String): Any? {
        val call = path.substringAfter("/api/v1/", "").split("/")
        return when {
            call == listOf("capabilities") -> capabilities(LocalDateTime.now(ZoneOffset.UTC))
            call.size == 7 && call[0] == "image" && call[1] == "tile" && call[6] in layers -> tile(call[5])
            else -> null
        }
    }

    private fun capabilities(now: LocalDateTime): JsonElement {
        val current = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.minute / 15 * 15L)
        val available = (-8..24).map { JsonPrimitive(format.format(current.plusMinutes(15L * it))) }
        val times = obj("current" to JsonPrimitive(8), "available" to JsonArray(available))
        val extent = obj("minZoom" to JsonPrimitive(4), "maxZoom" to JsonPrimitive(6))
        return obj("images" to JsonArray(layers.map { obj("id" to JsonPrimitive(it), "extent" to extent, "times" to times) }))
    }

    private fun tile(time: String): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
        val color = (0x80 shl 24) or (0x30 shl 16) or ((time.hashCode() and 0x7F) + 0x80 shl 8) or 0xE0
        for (y in 0 until 256) for (x in 0 until 256) image.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun obj(vararg entries: Pair<String, JsonElement>) = JsonObject(mapOf(*entries))
}
