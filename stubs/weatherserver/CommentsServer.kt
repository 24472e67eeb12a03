// Stand-in for the app's comments server ("comments.<root domain>"), which can't be reached here (README
// "Stand-ins"): the part of WeatherServer that answers the comments' requests (app.api.ApiEndpoints' paths,
// each a POST of a JSON object) from the input folder's "comments" folder:
//   "commenters.json"  the commenters by their hex: "name", "isModerator", "token" (the commenter token of a
//                      signed-in commenter) and "blocked" (the hexes of the commenters it blocked),
//   "l/<short id>.json"  the comments of the landscape page "/l/<short id>", as the server sends them
//                      (commentHex, commenterHex, parentHex: "root" or the comment replied to, html, creationDate).
// It answers a page of top-level comments (newest first, by page and per_page) with all their replies, or one
// comment with its replies (parentHex), with their authors and the total of top-level comments; the top-level
// comment a comment belongs to; the token's commenter (commenter/info; or the one of a commenterHex asked); a
// comment posted by the token's commenter (comments/new: its markdown as a paragraph of html, a new hex, now), kept
// with the page's comments; and the token's commenter's blocked commenters, block and unblock (kept in memory).
// A request it can't answer (an unknown token or comment) gets null, which the server sends as 404.
package weatherserver

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CommentsServer(input: File) {
    private val folder = File(input, "comments")
    private val commenters: Map<String, JsonObject> = File(folder, "commenters.json").takeIf { it.isFile }
        ?.let { file -> Json.parseToJsonElement(file.readText()).jsonObject.mapValues { it.value.jsonObject } }.orEmpty()
    private val blocked: Map<String, MutableList<String>> = commenters.mapValues { (_, c) ->
        (c["blocked"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }.toMutableList()
    }

    private val posted = HashMap<String, MutableList<JsonObject>>()

    @Synchronized
    fun answer(path: String, text: String): JsonElement? {
        val request = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return null
        return when (path) {
            "/comments" -> page(request)
            "/comments/root-parent" -> rootParent(request)
            "/comments/new" -> viewer(request)?.let { hex -> post(hex, request) }
            "/commenter/info" -> (string(request, "commenterHex") ?: viewer(request))?.takeIf { it in commenters }?.let { ok("commenter" to commenter(it)) }
            "/commenters/blocked" -> viewer(request)?.let { ok("melraRel" to JsonArray(blocked.getValue(it).map(::commenter))) }
            "/commenters/block" -> viewer(request)?.let { hex ->
                val list = blocked.getValue(hex)
                string(request, "commenterHex")?.takeIf { it !in list }?.let { list.add(it) }
                ok()
            }
            "/commenters/unblock" -> viewer(request)?.let { hex -> if (blocked.getValue(hex).remove(string(request, "commenterHex"))) ok() else null }
            else -> null
        }
    }

    /** The page's top-level comments (newest first when asked) with their replies, or the tree of one (parentHex). */
    private fun page(request: JsonObject): JsonElement? {
        val all = comments(string(request, "path") ?: return null)
        val roots = all.filter { string(it, "parentHex") == "root" }
            .let { if (string(request, "sort") == "newest") it.sortedByDescending { c -> string(c, "creationDate") } else it }
        val parentHex = string(request, "parentHex") ?: "root"
        val answer = if (parentHex == "root") {
            val perPage = string(request, "per_page")?.toInt() ?: roots.size
            val page = string(request, "page")?.toInt() ?: 1
            roots.drop((page - 1) * perPage).take(perPage).flatMap { tree(it, all) }
        } else {
            tree(all.firstOrNull { string(it, "commentHex") == parentHex } ?: return null, all)
        }
        val authors = answer.mapNotNull { string(it, "commenterHex") }.distinct().filter { it in commenters }
        val moderator = viewer(request)?.let { commenters.getValue(it)["isModerator"] } ?: JsonPrimitive(false)
        return ok("page" to (request["page"] ?: JsonPrimitive(1)), "totalComments" to JsonPrimitive(roots.size), "isModerator" to moderator,
            "comments" to JsonArray(answer), "commenters" to JsonObject(authors.associateWith(::commenter)))
    }

    /** The comment of [hex] from the request (path, parentHex, markdown), kept with its page's comments. */
    private fun post(hex: String, request: JsonObject): JsonElement? {
        val path = string(request, "path") ?: return null
        val html = "<p>" + (string(request, "markdown") ?: return null).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>"
        val comment = JsonObject(mapOf("commentHex" to JsonPrimitive("p" + (posted.values.sumOf { it.size } + 1)), "commenterHex" to JsonPrimitive(hex),
            "parentHex" to JsonPrimitive(string(request, "parentHex") ?: "root"), "html" to JsonPrimitive(html),
            "creationDate" to JsonPrimitive(java.time.Instant.now().toString())))
        posted.getOrPut(path) { ArrayList() }.add(comment)
        return ok("commentHex" to comment.getValue("commentHex"), "html" to comment.getValue("html"))
    }

    /** "root" for a top-level comment, else the top-level comment above it. */
    private fun rootParent(request: JsonObject): JsonElement? {
        val hex = string(request, "commentHex") ?: return null
        val all = File(folder, "l").listFiles { f -> f.name.endsWith(".json") }.orEmpty().flatMap { comments("/l/" + it.name.removeSuffix(".json")) }
        val byHex = all.associateBy { string(it, "commentHex") }
        var comment = byHex[hex] ?: return null
        if (string(comment, "parentHex") == "root") return ok("rootParentHex" to JsonPrimitive("root"))
        while (string(comment, "parentHex") != "root") comment = byHex[string(comment, "parentHex")] ?: return null
        return ok("rootParentHex" to comment.getValue("commentHex"))
    }

    private fun tree(comment: JsonObject, all: List<JsonObject>): List<JsonObject> =
        listOf(comment) + all.filter { string(it, "parentHex") == string(comment, "commentHex") }.flatMap { tree(it, all) }

    private fun comments(path: String): List<JsonObject> = File(folder, path.removePrefix("/") + ".json").takeIf { it.isFile }
        ?.let { file -> Json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject } }.orEmpty() + posted[path].orEmpty()

    /** The hex of the commenter whose token the request carries. */
    private fun viewer(request: JsonObject): String? {
        val token = string(request, "commenterToken") ?: return null
        return commenters.entries.firstOrNull { string(it.value, "token") == token }?.key
    }

    private fun commenter(hex: String): JsonElement = JsonObject(mapOf("commenterHex" to JsonPrimitive(hex),
        "name" to (commenters[hex]?.get("name") ?: JsonPrimitive("")), "isModerator" to (commenters[hex]?.get("isModerator") ?: JsonPrimitive(false))))

    private fun ok(vararg entries: Pair<String, JsonElement>) = JsonObject(mapOf("success" to JsonPrimitive(true), *entries))

    private fun string(json: JsonObject, key: String): String? = (json[key] as? JsonPrimitive)?.content
}
