/*
 * Reads surprise menu items from a JSON array into children, replacing earlier ones; each item
 * must have an id, and its label falls back to that id.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import util.json.JsonUtils

/** The items a landscape adds to the surprise menu, read from its manifest's "surpriseMenuUi". */
class LandscapeSurpriseMenuUi {
    val children = ArrayList<LandscapeSurpriseMenuItem>()

    fun readJson(json: JsonArray) {
        children.clear()
        for (element in json) {
            children.add(LandscapeSurpriseMenuItem().apply { readJson(element) })
        }
    }
}

class LandscapeSurpriseMenuItem {
    var id: String = ""
    var label: String = ""
    var emoji: String? = null

    fun readJson(json: JsonElement) {
        id = checkNotNull(JsonUtils.getString(json, "id")) { "id missing" }
        label = JsonUtils.getString(json, "label") ?: id
        // emoji stays null when the item has none.
        emoji = JsonUtils.getString(json, "emoji")
    }
}
