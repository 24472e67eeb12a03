/*
 * Holds one shared appearance configuration for the home screen widgets (theme, colors, alpha,
 * icon set, flags) plus the list of per-widget WidgetInfo entries, indexed both in order and by
 * widget id. fromJson and toJson read and write the same keys, and ThemeType's int value is what
 * gets stored. Adding or removing a widget only sets a dirty flag; listeners on changeNotifier
 * hear about it when flushNotifications is called. The appearance setters change fields without
 * marking the settings dirty.
 */
package yo.widget

import android.content.Context
import android.os.Build
import android.util.SparseArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventDispatcher2
import util.json.JsonUtils
import app.ui.intent.isNightMode

class WidgetSettings : Cloneable {
    /**
     * The int values are what toJson writes and fromJson reads back, so they must stay stable and
     * unique per entry.
     */
    enum class ThemeType(val value: Int) {
        THEME_LIGHT(0),
        THEME_DARK(1),
        THEME_CUSTOM(2),
        THEME_DARK_COLOR(3),
        THEME_DEVICE(4);
    }
    // widget id : info
    private var widgetInfos = ArrayList<WidgetInfo>()
    /**
     * Kept in step with widgetInfos by add, remove and fromJson, giving lookup by widget id.
     */
    private var widgetInfosById = SparseArray<WidgetInfo>()

    var changeNotifier = EventDispatcher2()

    private var backgroundAlpha = 0.4f
    private var iconSet = "shape"

    /**
     * Set by markDirty and cleared only by flushNotifications, so several changes in a row produce
     * a single notification.
     */
    private var dirty = false
    private var wasCreated = false
    @JvmField
    var theme = defaultTheme()
    @JvmField
    var backgroundColor = -16639698
    @JvmField
    var textColor = -1
    @JvmField
    var roundedCorners = true
    @JvmField
    var showControls = true
    @JvmField
    var boldFont = false

    /**
     * On API 31 (S) and above, new settings follow the device theme; older devices start with the
     * dark theme.
     */
    private fun defaultTheme(): ThemeType {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ThemeType.THEME_DEVICE
        }
        return ThemeType.THEME_DARK
    }

    /** The theme stored under [value] (ThemeType.value). */
    private fun themeTypeFromValue(value: Int): ThemeType = ThemeType.entries.first { it.value == value }

    /**
     * wasCreated is set once any widget has been added, and toJson persists it.
     */
    fun addWidgetInfo(info: WidgetInfo) {
        widgetInfos.add(info)
        widgetInfosById.put(info.widgetId, info)
        wasCreated = true
        markDirty()
    }

    fun flushNotifications() {
        if (!dirty) {
            return
        }
        // Cleared before dispatching, so a listener that marks the settings dirty again is picked
        // up by the next flush.
        dirty = false
        changeNotifier.dispatch()
    }

    fun getWidgetInfo(id: Int): WidgetInfo? {
        return widgetInfosById[id]
    }

    /**
     * The list and the SparseArray are new containers, but the WidgetInfo objects inside them are
     * shared with this instance. The copy keeps its own new changeNotifier, so listeners are not
     * carried over.
     */
    public override fun clone(): Any {
        val copy = WidgetSettings()
        copy.widgetInfos = ArrayList(getWidgetInfos())
        copy.widgetInfosById = widgetInfosById.clone()
        copy.backgroundAlpha = backgroundAlpha
        copy.iconSet = iconSet
        copy.wasCreated = wasCreated
        copy.dirty = dirty
        copy.showControls = showControls
        copy.textColor = textColor
        copy.backgroundColor = backgroundColor
        copy.theme = theme
        copy.roundedCorners = roundedCorners
        copy.boldFont = boldFont
        return copy
    }

    fun getBackgroundAlpha(): Float {
        return backgroundAlpha
    }

    fun getIconSet(): String {
        return iconSet
    }

    fun getWidgetInfos(): kotlin.collections.List<WidgetInfo> {
        return widgetInfos
    }

    fun markDirty() {
        dirty = true
    }

    /**
     * With the device theme the icon set follows night mode, "shape" at night and "color" by day;
     * any other theme returns the stored icon set.
     */
    fun resolveIconSet(context: Context): String {
        if (theme == ThemeType.THEME_DEVICE) {
            return if (context.isNightMode) "shape" else "color"
        }
        return getIconSet()
    }

    fun fromJson(json: JsonObject?) {
        if (json == null) return
        // Colors are read only when a theme is stored; a stored theme value that matches no
        // ThemeType makes themeTypeFromValue throw NoSuchElementException.
        if (json.containsKey("theme")) {
            theme = themeTypeFromValue(JsonUtils.getInt(json, "theme", defaultTheme().value))
            textColor = JsonUtils.getInt(json, "textColor", -1)
            backgroundColor = JsonUtils.getInt(json, "backgroundColor", -1)
        }
        wasCreated = JsonUtils.getBoolean(json, "wasCreated", false)
        // Alpha falls back to 0.4 when the key is missing, replacing any value set before the
        // call.
        backgroundAlpha = 0.4f
        if (json.containsKey("backgroundAlpha")) {
            backgroundAlpha = JsonUtils.getFloat(json, "backgroundAlpha", 0.4f)
        }

        if (json.containsKey("iconSet")) {
            iconSet = checkNotNull(JsonUtils.getString(json, "iconSet", "shape"))
        }
        if (json.containsKey("showControls")) {
            showControls = JsonUtils.getBoolean(json, "showControls", true)
        }
        boldFont = JsonUtils.getBoolean(json, "boldFont", false)

        // Entries are appended to the existing list without clearing it first; for a repeated
        // widget id the SparseArray keeps the last entry while the list keeps both. An array
        // element that is not a JSON object throws ClassCastException.
        var arr = JsonUtils.getArray(json, "widget")
        if (arr != null) {
            var i = 0
            val n = arr.size
            while (i < n) {
                val element = arr[i]
                val info = WidgetInfo.fromJson(element as JsonObject)
                widgetInfosById.put(info.widgetId, info)
                widgetInfos.add(info)
                i++
            }

            // roundedCorners is read, and listeners notified, only when a widget array is present.
            if (json.containsKey("roundedCorners")) {
                roundedCorners = JsonUtils.getBoolean(json, "roundedCorners", true)
            }

            changeNotifier.dispatch()
        }
    }

    /**
     * An unknown id leaves both collections unchanged but still marks the settings dirty.
     */
    fun removeWidgetInfo(id: Int) {
        val info = widgetInfosById[id]
        widgetInfos.remove(info)
        widgetInfosById.remove(id)
        markDirty()
    }

    /**
     * Unlike add and remove, this setter does not mark the settings dirty.
     */
    fun setBackgroundAlpha(alpha: Float) {
        if (this.backgroundAlpha == alpha) return

        this.backgroundAlpha = alpha
    }

    fun setIconSet(iconSet: String) {
        if (this.iconSet == iconSet) {
            return
        }
        this.iconSet = iconSet
    }

    /**
     * Writes every persisted field into parent, then the widgets as a JSON array in list order
     * under "widget", the same keys fromJson reads.
     */
    fun toJson(parent: MutableMap<kotlin.String, kotlinx.serialization.json.JsonElement>) {
        JsonUtils.putInt(parent, "theme", theme.value)
        JsonUtils.putInt(parent, "textColor", textColor)
        JsonUtils.putInt(parent, "backgroundColor", backgroundColor)
        JsonUtils.putBoolean(parent, "wasCreated", wasCreated)
        JsonUtils.putFloat(parent, "backgroundAlpha", backgroundAlpha)
        JsonUtils.putString(parent, "iconSet", iconSet)
        JsonUtils.putBoolean(parent, "showControls", showControls)
        JsonUtils.putBoolean(parent, "roundedCorners", roundedCorners)
        JsonUtils.putBoolean(parent, "boldFont", boldFont)
        val list = ArrayList<kotlinx.serialization.json.JsonElement>()
        var i = 0
        val n = getWidgetInfos().size
        while (i < n) {
            val info = getWidgetInfos()[i]
            val map = LinkedHashMap<kotlin.String, kotlinx.serialization.json.JsonElement>()
            info.writeToMap(map)
            list.add(JsonObject(map))
            i++
        }
        parent["widget"] = JsonArray(list)
    }
}
