package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.pixi.Rectangle
import rs.core.thread.ThreadObject
import util.json.JsonUtils

/**
 * The manifest of one view of a landscape: picture size, horizon, sky and photo credits. The
 * default view reads the top level of the landscape manifest; other views read the entries of
 * its "views" array. A view with water or a depth map has its "water" or "depth" object.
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
    var isOutlineBlurRequired = false

    /** Clockwise turn of the picture, in degrees: 0, 90, 180 or 270. */
    var rotation = 0
    /** How the view comes in over the default one (ViewFadeController: 0 waits a second before fading in). */
    var entranceMode = 0
    var parallaxInfo: ParallaxInfo? = null
    private var parallaxJson: JsonObject? = null
    var depthInfo: DepthInfo? = null
    private var depthJson: JsonObject? = null
    var water: WaterInfo? = null
    private var waterJson: JsonObject? = null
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

    fun rotate(deltaDegrees: Int) {
        rotation = Math.floorMod(rotation + deltaDegrees, 360)
    }

    /** The horizon goes back to unset (-1), as for a picture never edited. */
    val isHorizonLevelSet: Boolean
        get() = horizonLevel != -1

    fun resetHorizonLevel() {
        horizonLevel = -1
    }

    fun readJson(json: JsonObject) {
        width = JsonUtils.getInt(json, "width", 0)
        height = JsonUtils.getInt(json, "height", 0)
        horizonLevel = JsonUtils.getInt(json, "horizonLevel", -1)
        hudConflictLevel = JsonUtils.getInt(json, "hudConflictLevel", -1)
        wantSky = JsonUtils.getBoolean(json, "wantSky", true)
        wasSkyAutoMasked = JsonUtils.getBoolean(json, "wasSkyAutoMasked", false)
        maskBlurRadius = JsonUtils.getFloat(json, "maskBlurRadius", Float.NaN)
        maskBlurScale = JsonUtils.getFloat(json, "maskBlurScale", Float.NaN)
        isOutlineBlurRequired = JsonUtils.getBoolean(json, "outlineBlur", false)
        rotation = JsonUtils.getInt(json, "rotation", 0)
        entranceMode = JsonUtils.getInt(json, "entranceMode", 0)
        photoUrl = JsonUtils.getString(json, "photoUrl")
        photoAuthor = JsonUtils.getString(json, "photoAuthor")
        photoSource = JsonUtils.getString(json, "photoSource")
        description = JsonUtils.getString(json, "description")
        parallaxJson = JsonUtils.getObject(json, "parallax")
        parallaxInfo = parallaxJson?.let { ParallaxInfo().apply { readJson(it) } }
        depthJson = JsonUtils.getObject(json, "depth")
        depthInfo = depthJson?.let { DepthInfo().apply { readJson(it) } }
        waterJson = JsonUtils.getObject(json, "water")
        water = waterJson?.let { WaterInfo() }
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
        JsonUtils.putBooleanOptional(map, "outlineBlur", isOutlineBlurRequired, false)
        JsonUtils.putIntOptional(map, "rotation", rotation, 0)
        JsonUtils.putIntOptional(map, "entranceMode", entranceMode, 0)
        JsonUtils.putString(map, "photoUrl", photoUrl)
        JsonUtils.putString(map, "photoAuthor", photoAuthor)
        JsonUtils.putString(map, "photoSource", photoSource)
        JsonUtils.putString(map, "description", description)
        parallaxJson?.let { JsonUtils.putValue(map, "parallax", it) }
        depthJson?.let { JsonUtils.putValue(map, "depth", it) }
        waterJson?.let { JsonUtils.putValue(map, "water", it) }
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

    /** The water of a view; the part of the picture its mask covers is found once, when loaded. */
    class WaterInfo {
        var maskRect: Rectangle? = null
    }
}
