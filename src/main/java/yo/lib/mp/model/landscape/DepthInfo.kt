package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import util.json.JsonUtils

/**
 * The distances a photo landscape's depth map stands for, read from the view manifest's "depth".
 */
class DepthInfo {
    var nearMeters = 0f
    var farMeters = 0f
    var horizonMeters = 0f
    var horizonStartDepth = 0f

    fun readJson(json: JsonElement) {
        nearMeters = JsonUtils.getFloat(json, "nearMeters", 0f)
        farMeters = JsonUtils.getFloat(json, "farMeters", 0f)
        horizonMeters = JsonUtils.getFloat(json, "horizonMeters", 0f)
        horizonStartDepth = JsonUtils.getFloat(json, "horizonStartDepth", 0f)
    }
}
