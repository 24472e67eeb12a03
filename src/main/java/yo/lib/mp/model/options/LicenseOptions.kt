/*
 * Hands the license node's JSON straight to YoModel.licenseManager on read and takes it from it on
 * write; the node keeps no fields of its own.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsNode
import yo.lib.mp.model.YoModel

/**
 * The license manager's stored state (trial start, local discount).
 */
object LicenseOptions : OptionsNode("license") {
    override fun doReadJson(json: JsonObject?) {
        YoModel.licenseManager.readJson(json)
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        YoModel.licenseManager.writeJson(json)
    }
}
