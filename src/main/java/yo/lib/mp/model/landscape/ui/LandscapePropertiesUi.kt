/*
 * Builds the check boxes of a properties UI from a JSON array, replacing any read before.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import util.json.JsonUtils

/** The controls of a landscape's properties, read from its manifest's "propertiesUi". */
class LandscapePropertiesUi {
    val children = ArrayList<LandscapeCheckBox>()

    fun readJson(json: JsonArray) {
        children.clear()
        for (element in json) {
            val type = JsonUtils.getString(element, "type")
            // Any other control type aborts the whole read, leaving the boxes read so far in
            // children.
            if (type != "checkBox") throw IllegalStateException("Unexpected control type=$type")
            children.add(LandscapeCheckBox().apply { readJson(element) })
        }
    }
}
