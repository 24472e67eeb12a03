/*
 * Wraps a WidgetSettings instance as the "widgets" node, passing the JSON object to its fromJson
 * on read and the parent map to its toJson on write.
 */
package app.alarm

import yo.core.options.OptionsNode
import yo.widget.WidgetSettings
import kotlinx.serialization.json.JsonObject

object WidgetsOptions : OptionsNode("widgets") {

    val widgetsOptions = WidgetSettings()

    override fun doReadJson(json: JsonObject?) {
        widgetsOptions.fromJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, kotlinx.serialization.json.JsonElement>) {
        widgetsOptions.toJson(parent)
    }

}
