/*
 * Holds an optional comment hex string and a LandscapeViewItem, and converts them to and from
 * JSON; fromJsonString parses the text and hands the tree to fromJson.
 */
package app.landscape

import app.settings.LandscapeViewItem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils
import java.util.LinkedHashMap

class CommentItem(commentHex: String?, landscapeViewItem: LandscapeViewItem) {
    val commentHex: String? = commentHex

    val landscapeViewItem: LandscapeViewItem = landscapeViewItem

    fun toJsonString(): String {
        val o = LinkedHashMap<String, JsonElement>()
        JsonUtils.put(o, "commentHex", commentHex)
        // The view item goes in as its own JSON text, not a nested object, so fromJson reads it
        // with getString and parses it a second time.
        JsonUtils.put(o, "landscapeViewItem", landscapeViewItem.toJsonString())
        return JsonUtils.stringify(JsonObject(o))
    }

    companion object {
        fun fromJsonString(jsonString: String): CommentItem {
            return fromJson(JsonUtils.parse(jsonString))
        }

        fun fromJson(json: JsonElement): CommentItem {
            var commentHex = JsonUtils.getString(json, "commentHex")
            var landscapeViewItemJson = JsonUtils.getString(json, "landscapeViewItem")
            var landscapeViewItem = LandscapeViewItem.fromJson(JsonUtils.parse(landscapeViewItemJson ?: ""))
            return CommentItem(commentHex, landscapeViewItem)
        }
    }
}
