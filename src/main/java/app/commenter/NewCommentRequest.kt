/*
 * Collects the fields for posting a new comment and writes them as an ordered JSON body: markdown,
 * parentHex, commenterToken, domain, path, lang.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

/**
 * {
 * 	"parentHex" : "root",
 * 	"markdown" : "test",
 * 	"lang" : ""
 * }
 */
class NewCommentRequest {

    var markdown: String = ""
    /**
     * "root" is the parentHex value that Comment.isRoot treats as top level.
     */
    var parentHex: String = "root"
    var commenterToken: String = ""
    /**
     * Fixed at construction; callers cannot change the domain.
     */
    val domain: String = "comments.example"
    var path: String = ""
    var lang: String? = null

    fun toJson(): JsonObject {
        return JsonObject(LinkedHashMap<String, JsonElement>().apply {
            JsonUtils.putString(this, "markdown", markdown)
            JsonUtils.putString(this, "parentHex", parentHex)
            JsonUtils.putString(this, "commenterToken", commenterToken)
            JsonUtils.putString(this, "domain", domain)
            JsonUtils.putString(this, "path", path)
            JsonUtils.putString(this, "lang", lang)
        })
    }
}
