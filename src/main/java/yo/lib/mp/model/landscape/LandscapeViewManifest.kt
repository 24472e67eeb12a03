package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.ThreadObject
import util.json.JsonUtils

/**
 * The manifest of one view of a landscape: picture size, horizon, sky and photo credits. The
 * default view reads the top level of the landscape manifest; other views read the entries of
 * its "views" array.
 */
class LandscapeViewManifest(val parent: LandscapeManifest) : ThreadObject() {
    var id: String? = null
    var width = 0
    var height = 0
    var horizonLevel = -1
    var hudConflictLevel = -1
    var wantSky = true
    var wasSkyAutoMasked = false
    var maskBlurRadius = Float.NaN
    var maskBlurScale = Float.NaN
    var parallaxInfo: ParallaxInfo? = null
    private var parallaxJson: JsonObject? = null
    private var photoUrl: String? = null
    private var photoAuthor: String? = null
    private var photoSource: String? = null
    private var description: String? = null

    fun getPhotoUrl(): String? = photoUrl
    fun setPhotoUrl(value: String?) { photoUrl = value }
    fun getPhotoAuthor(): String? = photoAuthor
    fun setPhotoAuthor(value: String?) { photoAuthor = value }
    fun getPhotoSource(): String? = photoSource
    fun setPhotoSource(value: String?) { photoSource = value }
    fun getDescription(): String? = description
    fun setDescription(value: String?) { description = value }

    fun readJson(json: JsonObject) {
        width = JsonUtils.getInt(json, "width", 0)
        height = JsonUtils.getInt(json, "height", 0)
        horizonLevel = JsonUtils.getInt(json, "horizonLevel", -1)
        hudConflictLevel = JsonUtils.getInt(json, "hudConflictLevel", -1)
        wantSky = JsonUtils.getBoolean(json, "wantSky", true)
        wasSkyAutoMasked = JsonUtils.getBoolean(json, "wasSkyAutoMasked", false)
        maskBlurRadius = JsonUtils.getFloat(json, "maskBlurRadius", Float.NaN)
        maskBlurScale = JsonUtils.getFloat(json, "maskBlurScale", Float.NaN)
        photoUrl = JsonUtils.getString(json, "photoUrl")
        photoAuthor = JsonUtils.getString(json, "photoAuthor")
        photoSource = JsonUtils.getString(json, "photoSource")
        description = JsonUtils.getString(json, "description")
        parallaxJson = JsonUtils.getObject(json, "parallax")
        parallaxInfo = parallaxJson?.let { ParallaxInfo().apply { readJson(it) } }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "id", id)
        JsonUtils.putIntOptional(map, "width", width, 0)
        JsonUtils.putIntOptional(map, "height", height, 0)
        JsonUtils.putIntOptional(map, "horizonLevel", horizonLevel, -1)
        JsonUtils.putIntOptional(map, "hudConflictLevel", hudConflictLevel, -1)
        JsonUtils.putBooleanOptional(map, "wantSky", wantSky, true)
        JsonUtils.putBooleanOptional(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        JsonUtils.putFloatOptional(map, "maskBlurRadius", maskBlurRadius)
        JsonUtils.putFloatOptional(map, "maskBlurScale", maskBlurScale)
        JsonUtils.putString(map, "photoUrl", photoUrl)
        JsonUtils.putString(map, "photoAuthor", photoAuthor)
        JsonUtils.putString(map, "photoSource", photoSource)
        JsonUtils.putString(map, "description", description)
        parallaxJson?.let { JsonUtils.putValue(map, "parallax", it) }
    }

    fun copy(parent: LandscapeManifest): LandscapeViewManifest {
        val result = LandscapeViewManifest(parent)
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        result.readJson(JsonObject(map))
        result.id = id
        return result
    }

    override fun toString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }
}
