/*
 * Holds a landscape manifest: the publishing flag, version numbers, type, name, pan limits, pivot
 * and undisclosed size for each orientation, UI descriptions, actions and a list of view manifests
 * whose first entry is the default view. readJson fills every field from one JSON object. It reads
 * the root object as the default view and then appends any entries of a "views" array. Callers
 * such as deserialize seal the manifest afterwards. writeJson emits the top-level fields, the
 * orientation blocks and only views[0]. Views and orientation infos are registered as inter-thread
 * children of this ThreadObject.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import report.ErrorReporter

import app.geometry.Vec2

import numbers.NumberUtils

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import util.json.JsonUtils
import rs.core.thread.ThreadObject
import rs.lib.mp.pixi.Size

import yo.lib.mp.model.landscape.ui.LandscapeAction
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

/**
 * Most accessors call assertThread, and mutating ones also call assertSeal; every instance starts
 * with one default view created in init.
 */
class LandscapeManifest : ThreadObject() {
    /**
     * Read from and written to the "overlayCopyrightBar" key, defaulting to false.
     */
    var toOverlayCopyrightBar: Boolean = false
    @JvmField
    var coverId: String? = null
    /**
     * The setter asserts thread and seal before comparing, so even assigning an equal value still
     * goes through assertSeal.
     */
    var name: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
        }
    @JvmField
    var isPanDownAllowed: Boolean = true
    /**
     * NaN marks a missing pan limit: readJson falls back to NaN when "yMinPan" or "yMaxPan" is
     * absent.
     */
    var yMinPan = Float.NaN
    var yMaxPan = Float.NaN
    /**
     * Change these only through setPortraitInfo or setLandscapeInfo so the inter-thread child
     * registration stays in step; null means no orientation block is read or written.
     */
    private var portraitInfo: OrientationInfo? = null
    private var landscapeInfo: OrientationInfo? = null
    /**
     * Version of this manifest.
     */
    var version = 1
        private set

    var isPublishingAllowed = false

    var type: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) return
            field = value
        }

    /**
     * Index 0 is the default view; init and readJson both leave at least one entry here.
     */
    private val _views = ArrayList<LandscapeViewManifest>()

    /**
     * Version of the json format.
     */
    var formatVersion = CURRENT_FORMAT_VERSION
        /**
         * New manifests start at CURRENT_FORMAT_VERSION (2), but readJson falls back to 1 when
         * "formatVersion" is missing, so a file without the key reads as format 1.
         */
        private set

    var actions: Array<LandscapeAction>? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * readJson always sets actions to a non-null array (empty when "actions" is absent), so this
     * throws only before readJson or after actions is set to null.
     */
    val requireActions: Array<LandscapeAction>
        get() = actions ?: throw IllegalStateException("Required value was null.")
    /**
     * The default view is attached while thread protection is switched off, and protection is
     * switched back on afterwards.
     */
    init {
        setThreadProtected(false)
        val manifest = LandscapeViewManifest(this)
        addView(manifest)
        setThreadProtected(true)
    }

    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }


    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    /**
     * Throws if clearViews has left the list empty and no view was added afterwards.
     */
    val defaultView: LandscapeViewManifest
        get() = this.views[0]

    // orientation: 1 - portrait, 2 - landscape
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        // Any code other than 1 or 2 throws, e.g. 0 gives "orientation=0".
        when (orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * No duplicate-id check is made, so hasView stops at the first view with a matching id.
     */
    fun addView(view: LandscapeViewManifest) {
        _views.add(view)
        addInterThreadChild(view)
    }

    /**
     * Each view is unregistered as an inter-thread child before the list is emptied.
     */
    fun clearViews() {
        for (viewManifest in _views) {
            removeInterThreadChild(viewManifest)
        }
        _views.clear()
    }

    /**
     * Orientation infos are deep-copied, and each view is copied with the new manifest as its
     * owner.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val result = LandscapeManifest()
        result.isPublishingAllowed = this.isPublishingAllowed
        result.version = this.version
        result.formatVersion = this.formatVersion
        result.type = this.type
        result.name = this.name
        result.isPanDownAllowed = this.isPanDownAllowed
        result.yMinPan = this.yMinPan
        result.yMaxPan = this.yMaxPan
        result.setPortraitInfo(this.portraitInfo?.copy())
        result.setLandscapeInfo(this.landscapeInfo?.copy())
        // Drops the default view made by the new manifest's constructor so the view order matches
        // this manifest exactly.
        result.clearViews()
        for (oldView in this.views) {
            val newView = oldView.copy(result)
            result.addView(newView)
        }

        return result
    }

    /**
     * A null parse result fails in checkNotNull, and a non-object root fails in jsonObject; on
     * success the manifest is sealed.
     */
    fun deserialize(string: String) {
        readJson(checkNotNull(JsonUtils.parse(string)).jsonObject)
        seal()
    }

    val views: List<LandscapeViewManifest>
        get() = _views

    fun hasView(viewId: String): Boolean {
        assertThread()
        for (view in views) {
            if (view.id == viewId) return true
        }
        return false

    }

    fun readJson(node: JsonObject) {
        assertThread()
        // An absent "type" becomes "picture".
        val type = JsonUtils.getString(node, "type") ?: "picture"
        isPublishingAllowed = JsonUtils.getBoolean(node, "allowPublish", false)
        name = JsonUtils.getString(node, "name")
        this.type = type
        version = JsonUtils.getInt(node, "version", 1)
        formatVersion = JsonUtils.getInt(node, "formatVersion", 1)
        toOverlayCopyrightBar = JsonUtils.getBoolean(node, "overlayCopyrightBar", false)
        isPanDownAllowed = JsonUtils.getBoolean(node, "panDown", true)
        yMinPan = JsonUtils.getFloatOrDefault(node, "yMinPan", Float.NaN)
        yMaxPan = JsonUtils.getFloatOrDefault(node, "yMaxPan", Float.NaN)
        setPortraitInfo(readOrientationJson(node, "portrait"))
        setLandscapeInfo(readOrientationJson(node, "landscape"))
        propertiesUi = readPropertiesUi(node, "propertiesUi")
        surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")
        actions = readActions(node, "actions")
        clearViews()
        // The root object itself is read as the default view, so view keys sit beside the manifest
        // keys, and this view gets no id from JSON.
        val manifest = LandscapeViewManifest(this)
        manifest.readJson(node)
        addView(manifest)
        /*
         if there is a "views" array, its views are added after the default one
         */
        JsonUtils.getArray(node, "views")?.let {
            val n = it.size
            for (i in 0 until n) {
                val viewJson = it[i].jsonObject

                val view = LandscapeViewManifest(this)
                // Views from the array take their id from "id" before reading the rest of their
                // object.
                view.id = JsonUtils.getString(viewJson, "id")
                view.readJson(viewJson)
                addView(view)
            }
        }

        if (views.isEmpty()) throw IllegalStateException("myViews size is 0")
    }

    /**
     * Both orientation infos are unregistered and set to null, so writeJson omits the "portrait"
     * and "landscape" blocks.
     */
    fun resetDisplayModeParams() {
        assertThread()
        setLandscapeInfo(null)
        setPortraitInfo(null)
    }

    /**
     * A LinkedHashMap keeps insertion order, so JSON key order follows the order of writeJson's
     * put calls.
     */
    fun serializeToString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    /**
     * Uses the same orientation codes as getOrientationInfo; 1 is portrait and 2 is landscape.
     */
    fun setOrientationInfo(orientation: Int, value: OrientationInfo?) {
        assertSeal()
        assertThread()
        when (orientation) {
            1 -> setPortraitInfo(value)
            2 -> setLandscapeInfo(value)
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * The previous info is unregistered before the new one is registered; passing the current
     * instance removes it and then re-adds it.
     */
    private fun setPortraitInfo(value: OrientationInfo?) {
        assertSeal()
        assertThread()
        portraitInfo?.let { removeInterThreadChild(it) }
        if (value != null) addInterThreadChild(value)
        portraitInfo = value
    }

    private fun setLandscapeInfo(value: OrientationInfo?) {
        assertSeal()
        assertThread()
        landscapeInfo?.let { removeInterThreadChild(it) }
        if (value != null) addInterThreadChild(value)
        landscapeInfo = value
    }

    override fun toString(): String {
        assertThread()
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    /**
     * Writes into the caller's map. The default view's keys are merged into the same map, which
     * mirrors readJson reading the default view from the root.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putBooleanOptional(map, "allowPublish", isPublishingAllowed, false)
        JsonUtils.putIntOptional(map, "version", version, 1)
        JsonUtils.putIntOptional(map, "formatVersion", formatVersion, 1)
        JsonUtils.putString(map, "type", type)
        JsonUtils.putString(map, "name", name)
        JsonUtils.putBooleanOptional(map, "overlayCopyrightBar", toOverlayCopyrightBar, false)
        JsonUtils.putBooleanOptional(map, "panDown", isPanDownAllowed, true)
        JsonUtils.putFloatOptional(map, "yMinPan", yMinPan)
        JsonUtils.putFloatOptional(map, "yMaxPan", yMaxPan)
        portraitInfo?.let { writeOrientationJson(it, map, "portrait") }
        landscapeInfo?.let { writeOrientationJson(it, map, "landscape") }
        views[0].writeJson(map)
    }

    /**
     * Each array element must be a JSON primitive, because jsonPrimitive throws
     * IllegalArgumentException otherwise; its content becomes the action name.
     */
    private fun readActions(json: JsonObject, key: String): Array<LandscapeAction> {
        assertThread()
        val list = ArrayList<LandscapeAction>()
        JsonUtils.getArray(json, key)?.let {
            for (actionJson in it) {
                val name = actionJson.jsonPrimitive.content
                val action = LandscapeAction(name)
                list.add(action)
            }
        }
        return list.toTypedArray()
    }

    private fun readOrientationJson(json: JsonObject, key: String): OrientationInfo? {
        assertThread()
        val orientationInfoJson = JsonUtils.getChild(json, key)
        if (orientationInfoJson != null) {
            // Pivot x and y are read as ints and default to 0, so {"x":3} gives pivot (3.0, 0.0).
            val pivotJson = JsonUtils.getChild(orientationInfoJson, "pivot")
            val info = OrientationInfo()
            info.pivot = Vec2(JsonUtils.getInt(pivotJson, "x", 0).toFloat(), JsonUtils.getInt(pivotJson, "y", 0).toFloat())
            val undisclosedSizeJson: JsonElement? = JsonUtils.getChild(orientationInfoJson, "undisclosedSize")
            val undisclosedSize = Size()
            // An "undisclosedSize" object without "width" is reported, and the whole orientation
            // block is dropped by returning null.
            if (undisclosedSizeJson != null && !JsonUtils.hasKey(undisclosedSizeJson, "width")) {
                ErrorReporter.reportException(IllegalStateException("width missing"))
                return null
            }
            // Width and height pass through NumberUtils.round and are stored back as floats.
            undisclosedSize.width = NumberUtils.round(JsonUtils.getFloat(undisclosedSizeJson, "width")).toFloat()
            undisclosedSize.height = NumberUtils.round(JsonUtils.getFloat(undisclosedSizeJson, "height")).toFloat()
            info.undisclosedSize = undisclosedSize
            return info
        }

        return null
    }

    /**
     * Only an array under the key yields a LandscapePropertiesUi; otherwise the result is null.
     */
    private fun readPropertiesUi(json: JsonObject, key: String): LandscapePropertiesUi? {
        assertThread()
        val propertiesUiJson: JsonArray? = JsonUtils.getArray(json, key)
        if (propertiesUiJson != null) {
            val landscapePropertiesUi = LandscapePropertiesUi()
            landscapePropertiesUi.readJson(propertiesUiJson)
            return landscapePropertiesUi
        }
        return null
    }

    /**
     * Same pattern as readPropertiesUi: only an array under the key is read.
     */
    private fun readSurpriseMenuUi(json: JsonObject, key: String): LandscapeSurpriseMenuUi? {
        assertThread()
        val surpriseMenuUiJson: JsonArray? = JsonUtils.getArray(json, key)
        if (surpriseMenuUiJson != null) {
            val manifest: LandscapeSurpriseMenuUi = LandscapeSurpriseMenuUi()
            manifest.readJson(surpriseMenuUiJson)
            return manifest
        }
        return null
    }

    private fun writeOrientationJson(info: OrientationInfo, map: MutableMap<String, JsonElement>, key: String) {
        assertThread()
        // getOrCreateMap nests maps inside the caller's map, producing
        // {"portrait":{"pivot":{...},"undisclosedSize":{...}}}.
        val orientationInfoJson = JsonUtils.getOrCreateMap(map, key)
        val pivotJson = JsonUtils.getOrCreateMap(orientationInfoJson, "pivot")
        JsonUtils.putInt(pivotJson, "x", NumberUtils.round(info.pivot.toFloatArray()[0]))
        JsonUtils.putInt(pivotJson, "y", NumberUtils.round(info.pivot.toFloatArray()[1]))
        val undisclosedSizeJson = info.undisclosedSize
        // The pivot has already been written into the map when this throws, so the map holds a
        // partial orientation block.
        if (undisclosedSizeJson.width.isNaN()) {
            throw RuntimeException("width missing")
        }
        val undisclosedSizeJson2 = JsonUtils.getOrCreateMap(orientationInfoJson, "undisclosedSize")
        JsonUtils.putInt(undisclosedSizeJson2, "width", NumberUtils.round(undisclosedSizeJson.width))
        JsonUtils.putInt(undisclosedSizeJson2, "height", NumberUtils.round(undisclosedSizeJson.height))
    }

    companion object {

        /**
         * Used as the formatVersion of newly constructed manifests.
         */
        const val CURRENT_FORMAT_VERSION = 2

        const val KEY_HEIGHT = "height"
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_WIDTH = "width"
    }

    /**
     * Both fields are lateinit, so reading pivot or undisclosedSize before it is set throws;
     * equals and hashCode read them through the getters.
     */
    class OrientationInfo: ThreadObject() {
        private lateinit var _pivot: Vec2
        private lateinit var _undisclosedSize: Size

        var pivot: Vec2
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                _pivot = value
            }
        var undisclosedSize: Size
            get() {
                assertThread()
                return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                _undisclosedSize = value
            }

        /**
         * Only initialized fields are copied, each into a new Vec2 or Size, so the copy shares no
         * mutable objects with the original.
         */
        fun copy(): OrientationInfo {
            val info: OrientationInfo = OrientationInfo()
            if (::_pivot.isInitialized) {
                info._pivot = Vec2()
                info._pivot.set(this._pivot)
            }
            if (::_undisclosedSize.isInitialized) {
                info._undisclosedSize = Size()
                info._undisclosedSize.set(this._undisclosedSize)
            }
            return info
        }


        /**
         * Pivot x, pivot y, height and width are compared after NumberUtils.round, so values that
         * round to the same number count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other is OrientationInfo) {

                if (this === other) return true
                else if (NumberUtils.round(this.pivot.toFloatArray()[0]) != NumberUtils.round(other.pivot.toFloatArray()[0]) || NumberUtils.round(this.pivot.toFloatArray()[1]) != NumberUtils.round(other.pivot.toFloatArray()[1])) return false
                else if (NumberUtils.round(this.undisclosedSize.height) != NumberUtils.round(other.undisclosedSize.height)) return false
                else return NumberUtils.round(this.undisclosedSize.width) == NumberUtils.round(other.undisclosedSize.width)
            } else return false

        }

        /**
         * Hashes the same rounded values used by equals.
         */
        override fun hashCode(): Int {
            var result: Int = NumberUtils.round(this.pivot.toFloatArray()[0]).hashCode()
            result = 31 * result + NumberUtils.round(this.pivot.toFloatArray()[1]).hashCode()
            result = 31 * result + NumberUtils.round(this.undisclosedSize.height).hashCode()
            result = 31 * result + NumberUtils.round(this.undisclosedSize.width).hashCode()
            return result
        }

    }

}
