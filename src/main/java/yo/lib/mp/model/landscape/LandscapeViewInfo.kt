package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.ThreadObject
import util.json.JsonUtils

/**
 * One view of a [LandscapeInfo]: its id (null for the default view) and its manifest.
 */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) : ThreadObject() {
    var id: String? = null

    private var _manifest: LandscapeViewManifest? = null

    val manifest: LandscapeViewManifest
        get() = _manifest ?: throw IllegalStateException("manifest missing, view id=$id")

    /** Whether the view's manifest has been set (PhotoLandscape and its view loader check it). */
    val hasManifest: Boolean get() = _manifest != null

    fun setManifest(value: LandscapeViewManifest) {
        _manifest = value
    }

    fun getPhotoUrl(): String? = manifest.getPhotoUrl()

    fun getPhotoAuthor(): String? = manifest.getPhotoAuthor()

    fun setContent(ob: LandscapeViewInfo) {
        id = ob.id
        ob._manifest?.let { _manifest = it }
    }

    fun copy(info: LandscapeInfo): LandscapeViewInfo {
        val result = LandscapeViewInfo(info)
        result.setContent(this)
        return result
    }

    fun readJson(json: JsonObject) {
        id = JsonUtils.getString(json, "id")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "id", id)
    }

    override fun toString(): String = "id=$id"

    companion object {
        /** The night view's id in a manifest's "views" (the value is shown nowhere: its name). */
        const val ID_NIGHT = "night"
    }
}
