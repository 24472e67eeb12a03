package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsNode
import yo.lib.mp.model.YoModel

/**
 * The billing model's stored state; the model invalidates this node when it changes.
 */
object BillingOptions : OptionsNode("billing") {
    override fun doReadJson(json: JsonObject?) {
        YoModel.billingModel.readJson(json)
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(json)
    }
}
