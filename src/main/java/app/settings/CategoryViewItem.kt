/*
 * Describes one category of landscapes for display: its flags, layout type, age, banner id and an
 * ordered list of LandscapeViewItem entries. copy(), toJsonString() and fromJson() carry the same
 * set of persisted fields. The view-state flags and isExpanded are left out of all three, and
 * isStub is compared in equals but neither copied nor stored. Items are copied and serialized one
 * by one through their own copy() and toJsonObject().
 */
package app.settings

import util.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * View model for a landscape category
 */
class CategoryViewItem(@JvmField var id: String, @JvmField var title: String) {
    @JvmField
    var isExpanded: Boolean = false
    @JvmField
    var items: MutableList<LandscapeViewItem> = ArrayList()
    @JvmField
    var showThumbnails: Boolean = true
    @JvmField
    var showLink: Boolean = false
    @JvmField
    var showRestore: Boolean = false
    @JvmField
    var showAdd: Boolean = false
    @JvmField
    var isNew: Boolean = false
    @JvmField
    var isPremium: Boolean = false
    @JvmField
    var layoutType: Int = 1
    @JvmField
    var isStub: Boolean = false

    @JvmField
    var age: Long = 0

    /**
     * Banner ad id, may be null
     */
    @JvmField
    var bannerAdId: String? = null

    @JvmField
    var isServerCategory: Boolean = false

    @JvmField
    var showMore: Boolean = true

    // The organizer's view state of the category (not copied, not stored).
    @JvmField
    var isThumbnailsLoaded: Boolean = false
    @JvmField
    var isHorizontalLayout: Boolean = false
    @JvmField
    var hasUpdates: Boolean = false
    @JvmField
    var isLoadFailed: Boolean = false

    fun copy(): CategoryViewItem {
        val result = CategoryViewItem(id, title)
        result.showThumbnails = showThumbnails
        result.showLink = showLink
        result.showRestore = showRestore
        result.showAdd = showAdd
        result.isNew = isNew
        result.isPremium = isPremium
        result.layoutType = layoutType
        result.age = age
        result.bannerAdId = bannerAdId
        result.isServerCategory = isServerCategory
        result.showMore = showMore
        // Items are deep-copied with LandscapeViewItem.copy(), so editing the copy's list or its
        // items leaves this category untouched; isExpanded and isStub start false in the copy.
        result.items = ArrayList(items.size)
        for (item in items) {
            result.items.add(item.copy())
        }
        return result
    }

    /**
     * Widens the 32-bit String hash of id to Long, so equal ids always give equal values.
     */
    fun idHash(): Long {
        return id.hashCode().toLong()
    }

    fun findItem(landscapeId: String): LandscapeViewItem? {
        return items.firstOrNull { it.landscapeId == landscapeId }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is CategoryViewItem) return false
        if (this === other) return true
        // hashCode depends only on id, so this is a quick reject; the field checks below still
        // decide.
        if (hashCode() != other.hashCode()) return false
        if (title != other.title) return false
        if (showThumbnails != other.showThumbnails) return false
        if (id != other.id) return false
        if (showLink != other.showLink) return false
        if (showRestore != other.showRestore) return false
        if (showAdd != other.showAdd) return false
        if (isNew != other.isNew) return false
        if (isPremium != other.isPremium) return false
        if (layoutType != other.layoutType) return false
        if (isStub != other.isStub) return false
        if (age != other.age) return false
        if (bannerAdId != other.bannerAdId) return false
        if (isServerCategory != other.isServerCategory) return false
        if (showMore != other.showMore) return false

        // Items must match in the same order; the same items in another order make the categories
        // unequal.
        if (items.size != other.items.size) return false
        for (i in items.indices) {
            if (items[i] != other.items[i]) return false
        }
        return true
    }

    /**
     * Use id as identifier
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "CategoryViewItem: ${id}, ${title}, stub=${isStub}"
    }

    fun toJsonString(): String {
        val v = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(v, "id", id)
        JsonUtils.putString(v, "title", title)
        JsonUtils.putBoolean(v, "showThumbnails", showThumbnails)
        JsonUtils.putBoolean(v, "showLink", showLink)
        JsonUtils.putBoolean(v, "showRestore", showRestore)
        JsonUtils.putBoolean(v, "showAdd", showAdd)
        JsonUtils.putBoolean(v, "isNew", isNew)
        JsonUtils.putBoolean(v, "isPremium", isPremium)
        JsonUtils.putInt(v, "layoutType", layoutType)
        JsonUtils.putLong(v, "age", age)
        JsonUtils.putString(v, "bannerAdId", bannerAdId)
        JsonUtils.putBoolean(v, "isServerCategory", isServerCategory)
        JsonUtils.putBoolean(v, "showMore", showMore)
        // Items are not embedded as a JSON array: the array is stringified and stored under
        // "items" as a string, so the list appears as "items":"[{...}]" with escaped quotes, and
        // fromJson must parse it a second time.
        val array = ArrayList<JsonElement>(items.size)
        for (item in items) {
            val jo = item.toJsonObject()
            array.add(jo)
        }
        val itemsArray = JsonArray(array)
        val itemsStr = JsonUtils.stringify(itemsArray)
        JsonUtils.putString(v, "items", itemsStr)
        val jo = JsonObject(v)
        return JsonUtils.stringify(jo)
    }

    companion object {
        fun fromJson(json: JsonElement): CategoryViewItem {
            // id is required, and a missing or null id fails checkNotNull with
            // IllegalStateException; a missing title becomes an empty string.
            val id = checkNotNull(JsonUtils.getStringOrNull(json, "id"))
            val title = JsonUtils.getStringOrNull(json, "title") ?: ""
            val result = CategoryViewItem(id, title)
            // Each default equals the field's initial value, so absent keys give the same state as
            // a new instance.
            result.showThumbnails = JsonUtils.getBoolean(json, "showThumbnails", true)
            result.showLink = JsonUtils.getBoolean(json, "showLink", false)
            result.showRestore = JsonUtils.getBoolean(json, "showRestore", false)
            result.showAdd = JsonUtils.getBoolean(json, "showAdd", false)
            result.isNew = JsonUtils.getBoolean(json, "isNew", false)
            result.isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            result.layoutType = JsonUtils.getInt(json, "layoutType", 1)
            result.age = JsonUtils.getLong(json, "age", 0)
            result.bannerAdId = JsonUtils.getStringOrNull(json, "bannerAdId")
            result.isServerCategory = JsonUtils.getBoolean(json, "isServerCategory", false)
            result.showMore = JsonUtils.getBoolean(json, "showMore", true)
            // Reads the nested items string written by toJsonString. With no such key it parses
            // "[]" and gets no items, and if the parsed value is not a JSON array the list stays
            // empty.
            val itemsStr = JsonUtils.getStringOrNull(json, "items") ?: "[]"
            val itemsArray = JsonUtils.parse(itemsStr) as? JsonArray
            if (itemsArray != null) {
                for (itemJson in itemsArray) {
                    val item = LandscapeViewItem.fromJson(itemJson)
                    result.items.add(item)
                }
            }
            return result
        }

        fun fromJsonString(jsonString: String): CategoryViewItem {
            // Parses the text and delegates to fromJson, so the same required-id rule applies.
            return fromJson(JsonUtils.parse(jsonString))
        }
    }
}
