// Stand-in for the landscape server ("landscape.<root domain>") and the app data server ("appdata.<root domain>"),
// which can't be reached here (README "Stand-ins"): the part of WeatherServer that answers them from the input's
// folders of the same names ("landscape/", "appdata/"), a request's path naming a file under its server's folder:
//   a file there is sent as it is (a landscape's "landscape/l/<short id>/landscape.ywlj", "photo.jpg", "mask.png", as
//   LandscapeManifestLoadTask and PhotoLoadTask download them);
//   "<name>_<version>.zip", where no such file is but a folder "<name>" ("appdata/landscape/village/storks/"), is that
//   folder's files zipped (what ZipDownloadTask unpacks: the storks' skeleton and atlas);
//   the landscape server's api/landscape_info?lid=<short id> is the landscape's "info.json" in its folder ("isPremium",
//   "likesCount", as ServerLandscapeInfo reads it) with the likes counted since the start; api/like and api/dislike
//   (lid) count one up or down and answer the same; api/randomize_landscape?landscapeId=<id>&history=<ids, comma-separated>
//   (the randomize script DownloadRandomLandscapeManifestTask asks) is {"id": <short id>} of a landscape of the input
//   ("landscape/l/<short id>/landscape.ywlj") other than the asked one's and those of the history (ids by their last path
//   segment), picked at random; none left, 404.
package weatherserver

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LandscapeFiles(private val input: File) {
    private val likes = HashMap<String, Int>()

    /** The file of [server] ("landscape", "appdata") at [path], or the folder it names zipped; null if neither is there. */
    fun file(server: String, path: String): ByteArray? {
        val file = File(File(input, server), path.removePrefix("/"))
        if (file.isFile) return file.readBytes()
        val folder = File(file.parentFile, file.name.substringBeforeLast('_'))
        if (!file.name.endsWith(".zip") || !folder.isDirectory) return null
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (f in folder.listFiles()!!.filter { it.isFile }.sortedBy { it.name }) {
                zip.putNextEntry(ZipEntry(f.name))
                zip.write(f.readBytes())
            }
        }
        return bytes.toByteArray()
    }

    /** The landscape server's api/<call>: the landscape's info, after counting a like or a dislike; or the randomize script's pick. */
    @Synchronized
    fun api(path: String, query: Map<String, String>): JsonElement? {
        if (path == "/api/randomize_landscape") return randomize(query)
        val id = query["lid"] ?: return null
        val file = File(input, "landscape/l/$id/info.json").takeIf { it.isFile } ?: return null
        when (path) {
            "/api/like" -> likes[id] = (likes[id] ?: 0) + 1
            "/api/dislike" -> likes[id] = (likes[id] ?: 0) - 1
            "/api/landscape_info" -> Unit
            else -> return null
        }
        val info = Json.parseToJsonElement(file.readText()).jsonObject
        val count = (info["likesCount"]?.jsonPrimitive?.intOrNull ?: 0) + (likes[id] ?: 0)
        return JsonObject(info + ("likesCount" to JsonPrimitive(count)))
    }

    /** The randomize script: one of the input's landscapes other than the asked one and the history, at random. */
    private fun randomize(query: Map<String, String>): JsonElement? {
        val asked = (listOfNotNull(query["landscapeId"]) + query["history"].orEmpty().split(',')).map { it.substringAfterLast('/') }
        val ids = File(input, "landscape/l").listFiles().orEmpty().filter { File(it, "landscape.ywlj").isFile }.map { it.name }
        val id = (ids - asked.toSet()).randomOrNull() ?: return null
        return JsonObject(mapOf("id" to JsonPrimitive(id)))
    }
}
