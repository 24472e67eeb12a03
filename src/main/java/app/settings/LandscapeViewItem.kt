/*
 * Holds the display state of one landscape in a category, identified by landscapeId. copy(),
 * equals() and the toJsonObject()/fromJson() pair each work on their own subset of fields. Runtime
 * fields such as landscapeInfo, isLoading, isCached, isAvailable, isOffline, isMarked and isEdited
 * are neither copied nor written to JSON. Several read-only properties only alias stored fields
 * under the organizer's names.
 */
package app.settings

import util.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * View model for a landscape item
 */
open class LandscapeViewItem(@JvmField var category: String, @JvmField var landscapeId: String) {
    @JvmField
    var isAvailable: Boolean = false
    @JvmField
    var hasNightView: Boolean = false
    @JvmField
    var isOffline: Boolean = false
    /**
     * Null means unknown: toJsonObject omits the key, and fromJson leaves the field null when the
     * key is absent, so null survives a round trip.
     */
    @JvmField
    var downloads: Long? = null
    @Transient
    @JvmField
    var isSelected: Boolean = false

    @Transient
    @JvmField
    var landscapeInfo: LandscapeInfo? = null

    @Transient
    @JvmField
    var isLoading: Boolean = false

    @Transient
    @JvmField
    var isCached: Boolean = false

    @JvmField
    var showTitle: Boolean = false
    @JvmField
    var title: String? = null
    @JvmField
    var isLockable: Boolean = false
    @JvmField
    var isUnlocked: Boolean = false
    @JvmField
    var thumbnailUrl: String? = null
    @JvmField
    var supportsActionMode: Boolean = false
    @JvmField
    var isNew: Boolean = false
    @JvmField
    var isPremium: Boolean = false

    @JvmField
    var isStub: Boolean = false

    @JvmField
    var needsLoading: Boolean = false

    var showComments: Boolean = true

    var timestamp: Long = 0

    /**
     * Starts as landscapeId and does not follow later changes to landscapeId; JSON without shortId
     * falls back to the landscapeId.
     */
    @JvmField
    var shortId: String = landscapeId

    // The organizer's names (LandscapeOrganizerViewModel, ShowcaseActions): name is the title, a
    // selectable item is one that supports the action (selection) mode, a pending one a stub.
    var name: String?
        get() = title
        set(value) { title = value }
    /**
     * Computed once from the constructor's landscapeId; copy() recomputes it from the same id and
     * does not copy it.
     */
    @JvmField
    var isNative: Boolean = LandscapeInfo.isNative(landscapeId)
    /**
     * isSelectable reads supportsActionMode and isPending reads isStub, so setting those fields
     * changes them.
     */
    val isSelectable: Boolean
        get() = supportsActionMode
    val isPending: Boolean
        get() = isStub
    /** The organizer's default landscape, selected when no landscape is. */
    val isDefault: Boolean
        get() = landscapeId == "com.yowindow.village"
    /** Marked in the organizer's selection mode. */
    @JvmField
    var isMarked: Boolean = false
    /** Changed in an editor since the organizer loaded it. */
    @JvmField
    var isEdited: Boolean = false

    /**
     * False whenever landscapeInfo has not been set.
     */
    val hasManifest: Boolean
        get() = landscapeInfo?.hasManifest ?: false

    /**
     * Returns an instance of this base class even when called on a subclass such as
     * NearLandscapeItem, so subclass fields are dropped.
     */
    fun copy(): LandscapeViewItem {
        val result = LandscapeViewItem(category, landscapeId)
        result.hasNightView = hasNightView
        result.downloads = downloads
        result.isSelected = isSelected
        result.showTitle = showTitle
        result.title = title
        result.isLockable = isLockable
        result.isUnlocked = isUnlocked
        result.thumbnailUrl = thumbnailUrl
        result.supportsActionMode = supportsActionMode
        result.isNew = isNew
        result.isPremium = isPremium
        result.shortId = shortId
        result.showComments = showComments
        result.isStub = isStub
        result.timestamp = timestamp
        result.needsLoading = needsLoading
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is LandscapeViewItem) {
            return false
        }

        // hashCode depends only on landscapeId, so items with different ids are rejected here
        // before the field checks.
        if (hashCode() != other.hashCode()) return false

        // Only these fields count; isUnlocked, downloads, shortId, showTitle, timestamp and the
        // other flags may differ between equal items.
        if (category != other.category) return false
        if (title != other.title) return false
        if (isPremium != other.isPremium) return false
        if (isNew != other.isNew) return false
        if (thumbnailUrl != other.thumbnailUrl) return false
        if (isStub != other.isStub) return false
        if (needsLoading != other.needsLoading) return false
        if (landscapeId != other.landscapeId) return false
        // landscapeInfo ids are compared only when both sides have one; if either is null, that
        // difference is ignored and the items can still be equal.
        if (landscapeInfo != null && other.landscapeInfo != null) {
            return checkNotNull(landscapeInfo).id == checkNotNull(other.landscapeInfo).id
        }

        return true
    }

    /**
     * Use landscapeId as identifier
     */
    override fun hashCode(): Int {
        return landscapeId.hashCode()
    }

    override fun toString(): String {
        return "LandscapeViewItem: cat=${category} id=${landscapeId}, unlocked=${isUnlocked}, isStub=${isStub}"
    }

    companion object {
        fun fromJson(json: JsonElement): LandscapeViewItem {
            // landscapeId and category are required and throw IllegalStateException when missing;
            // every other key has a default, and showComments defaults to true.
            val landscapeId = checkNotNull(JsonUtils.getStringOrNull(json, "landscapeId"))
            val category = checkNotNull(JsonUtils.getStringOrNull(json, "category"))
            val result = LandscapeViewItem(category, landscapeId)
            result.hasNightView = JsonUtils.getBoolean(json, "hasNightView", false)
            if (JsonUtils.hasKey(json, "downloads")) {
                result.downloads = JsonUtils.getLong(json, "downloads", 0)
            }
            result.isSelected = JsonUtils.getBoolean(json, "isSelected", false)
            result.showTitle = JsonUtils.getBoolean(json, "showTitle", false)
            result.title = JsonUtils.getStringOrNull(json, "title")
            result.isLockable = JsonUtils.getBoolean(json, "isLockable", false)
            // The JSON key is "unlocked", not "isUnlocked", matching toJsonObject.
            result.isUnlocked = JsonUtils.getBoolean(json, "unlocked", false)
            result.thumbnailUrl = JsonUtils.getStringOrNull(json, "thumbnailUrl")
            result.supportsActionMode = JsonUtils.getBoolean(json, "supportsActionMode", false)
            result.isNew = JsonUtils.getBoolean(json, "isNew", false)
            result.isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            result.shortId = JsonUtils.getString(json, "shortId", landscapeId)
            result.showComments = JsonUtils.getBoolean(json, "showComments", true)
            result.isStub = JsonUtils.getBoolean(json, "isStub", false)
            result.timestamp = JsonUtils.getLong(json, "timestamp", 0)
            result.needsLoading = JsonUtils.getBoolean(json, "needsLoading", false)
            return result
        }

        /**
         * Parse item from JSON string
         */
        fun fromJsonString(jsonString: String): LandscapeViewItem {
            return fromJson(JsonUtils.parse(jsonString))
        }
    }

    fun toJsonObject(): JsonObject {
        // LinkedHashMap keeps keys in insertion order, so the output lists fields in the order
        // they are written below.
        val v = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(v, "landscapeId", landscapeId)
        JsonUtils.putString(v, "category", category)
        JsonUtils.putBoolean(v, "hasNightView", hasNightView)
        // downloads is written only when set, mirroring the hasKey check in fromJson.
        if (downloads != null) {
            JsonUtils.putLong(v, "downloads", downloads!!)
        }
        JsonUtils.putBoolean(v, "isSelected", isSelected)
        JsonUtils.putBoolean(v, "showTitle", showTitle)
        JsonUtils.putString(v, "title", title)
        JsonUtils.putBoolean(v, "isLockable", isLockable)
        JsonUtils.putBoolean(v, "unlocked", isUnlocked)
        JsonUtils.putString(v, "thumbnailUrl", thumbnailUrl)
        JsonUtils.putBoolean(v, "supportsActionMode", supportsActionMode)
        JsonUtils.putBoolean(v, "isNew", isNew)
        JsonUtils.putBoolean(v, "isPremium", isPremium)
        JsonUtils.putString(v, "shortId", shortId)
        JsonUtils.putBoolean(v, "showComments", showComments)
        JsonUtils.putBoolean(v, "isStub", isStub)
        JsonUtils.putLong(v, "timestamp", timestamp)
        JsonUtils.putBoolean(v, "needsLoading", needsLoading)
        return JsonObject(v)
    }

    fun toJsonString(): String {
        val jo = toJsonObject()
        return JsonUtils.stringify(jo)
    }
}
