// Stand-in for the app's weather and location servers, which can't be reached here (README "Stand-ins"):
// a local HTTP server (the JDK's com.sun.net.httpserver) that answers the requests the app makes of them
// from a folder of input files, one JSON file a location, named by its geonames id ("2267057.json"):
//   "location"   the location info ("l" of request=world: name, path, latitude, longitude, ...),
//   "home"       true for the location the IP detection (id=auto) finds,
//   "current", "forecast"  the weather of request=current|forecast ("forecast" holds intervals/interval),
//   "alertReport"  the alerts sent with the current weather, "stations"  the station_list answer,
//   "suggestion"  the search match's full name ("Lisbon, Portugal"; the location's name is matched too).
// From the request it adds what the parsers need: the id asked, the update time, the provider asked,
// the answer's max age (httpHeaders.maxAge) and the server's time (serverTime); the forecast's days are served from today on (its times move
// by whole days). A weather report (ReportWeatherWorker's form, posted where the weather requests go) is kept in
// [reports] and answered with what was kept. The comments server's requests ("comments.<root domain>") go to
// CommentsServer, which answers them from the input's "comments" folder; the radar's ("radar.<root domain>") to
// RadarServer; the landscape and app data servers' ("landscape.", "appdata.") to LandscapeFiles, from the input's
// "landscape" and "appdata" folders. Nothing else is served: a request the input can't answer gets 404.
package weatherserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WeatherServer(input: File, port: Int = 0) {
    private val locations: Map<String, JsonObject> = input.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
        .associate { it.name.removeSuffix(".json") to Json.parseToJsonElement(it.readText()).jsonObject }
    private val comments = CommentsServer(input)
    private val radar = RadarServer()
    private val landscapes = LandscapeFiles(input)

    /** The weather reports taken, each the form's values as posted. */
    val reports: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())

    /** The requests answered (not 404), each its server's name and its path: "radar /api/v1/capabilities". */
    val answered: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int
        get() = server.address.port

    fun start() {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = parseQuery(exchange.requestURI.rawQuery)
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore('.')
        val path = exchange.requestURI.path
        val body: Any? = when {
            host == "comments" -> comments.answer(path, exchange.requestBody.readBytes().decodeToString())
            host == "radar" -> radar.answer(path)
            host == "landscape" && path.startsWith("/api/") -> landscapes.api(path, query)
            host == "landscape" || host == "appdata" -> landscapes.file(host, path)
            exchange.requestMethod == "POST" && path.endsWith("/index.pl") -> parseQuery(exchange.requestBody.readBytes().decodeToString()).also { reports.add(it) }
                .let { report -> JsonObject(report.mapValues { JsonPrimitive(it.value) }) }
            path.endsWith("/autocomplete") -> suggestions(query["term"].orEmpty())
            query["request"] == "world" -> locationInfo(query)
            query["request"] == "current" || query["request"] == "forecast" -> weather(query["request"]!!, query)
            query["request"] == "station_list" -> nearest(query)?.let { (_, l) -> l["stations"] }?.let { obj("station" to it) }
            else -> null
        }
        val bytes = body as? ByteArray ?: body?.toString()?.toByteArray()
        println("weatherserver: ${exchange.requestMethod} $host ${exchange.requestURI} -> ${if (bytes == null) 404 else 200}")
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            answered.add("$host $path")
            exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    /** request=world: by id ("auto": the home location) or by the nearest to lat/lon. */
    private fun locationInfo(query: Map<String, String>): JsonElement? {
        val id = query["id"]?.removePrefix("gn:")
        val found = when {
            id == "auto" -> locations.entries.firstOrNull { it.value["home"]?.jsonPrimitive?.content == "true" }?.toPair()
            id != null -> locations[id]?.let { id to it }
            else -> nearest(query)
        } ?: return null
        val location = found.second["location"] as? JsonObject ?: return null
        return obj("l" to JsonObject(location + ("id" to JsonPrimitive(found.first))))
    }

    private fun weather(requestId: String, query: Map<String, String>): JsonElement? {
        val location = locations[query["location"]?.removePrefix("gn:")] ?: return null
        var weather = location[requestId] as? JsonObject ?: return null
        if (weather["updateTime"] == null) weather = JsonObject(weather + ("updateTime" to obj("value" to JsonPrimitive(Instant.now().toString()))))
        query["provider"]?.let { weather = JsonObject(weather + ("provider" to obj("id" to JsonPrimitive(it)))) }
        if (requestId == "forecast") weather = fromToday(weather)
        val answer = mutableMapOf<String, JsonElement>("weather" to weather, "httpHeaders" to obj("maxAge" to JsonPrimitive("1800")),
            "serverTime" to JsonPrimitive(Instant.now().toString()))
        if (requestId == "current") location["alertReport"]?.let { answer["alertReport"] = it }
        return JsonObject(answer)
    }

    /** The forecast's intervals moved by whole days, so that the first one starts today (UTC). */
    private fun fromToday(weather: JsonObject): JsonObject {
        val intervals = (weather["intervals"] as? JsonObject)?.get("interval") as? JsonArray ?: return weather
        val first = (intervals.firstOrNull() as? JsonObject)?.get("start")?.jsonPrimitive?.content ?: return weather
        val days = Duration.ofDays(ChronoUnit.DAYS.between(LocalDate.parse(first.substring(0, 10)), LocalDate.now(ZoneOffset.UTC)))
        val moved = intervals.map { interval ->
            JsonObject(interval.jsonObject.mapValues { (key, value) ->
                if (key == "start" || key == "end") JsonPrimitive(Instant.parse(value.jsonPrimitive.content).plus(days).toString()) else value
            })
        }
        return JsonObject(weather + ("intervals" to obj("interval" to JsonArray(moved))))
    }

    /** The autocomplete answer: each location whose name or suggestion starts with the term. */
    private fun suggestions(term: String): JsonElement = JsonArray(locations.mapNotNull { (id, location) ->
        val l = location["location"] as? JsonObject ?: return@mapNotNull null
        val name = l["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
        val value = location["suggestion"]?.jsonPrimitive?.content ?: name
        if (term.isBlank() || !(name.startsWith(term, true) || value.startsWith(term, true))) return@mapNotNull null
        JsonObject(listOfNotNull("geoname_id" to JsonPrimitive(id), "name" to JsonPrimitive(name),
            "value" to JsonPrimitive(value), l["feature_code"]?.let { "feature_code" to it }).toMap())
    })

    /** The input location nearest to the request's lat/lon. */
    private fun nearest(query: Map<String, String>): Pair<String, JsonObject>? {
        val lat = query["lat"]?.toDoubleOrNull() ?: return null
        val lon = query["lon"]?.toDoubleOrNull() ?: return null
        fun distance(location: JsonObject): Double? {
            val l = location["location"] as? JsonObject ?: return null
            val dLat = (l["latitude"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return null) - lat
            val dLon = ((l["longitude"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return null) - lon) * Math.cos(Math.toRadians(lat))
            return dLat * dLat + dLon * dLon
        }
        return locations.entries.filter { distance(it.value) != null }.minByOrNull { distance(it.value)!! }?.toPair()
    }

    private fun obj(vararg entries: Pair<String, JsonElement>) = JsonObject(mapOf(*entries))

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
}
