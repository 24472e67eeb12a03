package yo.lib.mp.model.landscape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import util.json.JsonUtils

/**
 * A built-in landscape's manifest, written as relaxed JSON text (unquoted keys, trailing commas,
 * line breaks in strings), turned into a [LandscapeInfo] by [createInfo].
 */
class NativeLandscapeDescription(private val text: String) {

    fun createInfo(): LandscapeInfo {
        val json = RELAXED_JSON.parseToJsonElement(text).jsonObject
        val id = checkNotNull(JsonUtils.getString(json, "id")) { "id missing" }
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.seal()
        val info = LandscapeInfo(id)
        info.setManifest(manifest)
        // its art ships in the app's assets, in the folder of its short id (LandscapeView2.getAssetsUrl)
        info.localPath = "landscape/" + NativeLandscapeIds.findShortId(id)
        return info
    }

    companion object {
        private val RELAXED_JSON = Json {
            isLenient = true
            allowTrailingComma = true
        }
    }
}
