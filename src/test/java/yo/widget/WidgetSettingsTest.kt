/*
 * Round-trips widget settings through JSON: toJson fills a plain map, which is wrapped in a
 * JsonObject and read into a fresh instance.
 */
package yo.widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetSettingsTest {
    /** The theme and the widgets written by toJson are read back by fromJson. */
    @Test
    fun themeAndWidgetsSurviveJson() {
        val settings = WidgetSettings()
        settings.theme = WidgetSettings.ThemeType.THEME_CUSTOM
        // Widget id 7 with provider id 2 for "#home"; looking up id 7 after the read must give
        // provider 2.
        settings.addWidgetInfo(WidgetInfo(7, 2, "#home"))
        val map = LinkedHashMap<String, JsonElement>()
        settings.toJson(map)

        val read = WidgetSettings()
        read.fromJson(JsonObject(map))
        assertEquals(WidgetSettings.ThemeType.THEME_CUSTOM, read.theme)
        assertEquals(2, read.getWidgetInfo(7)?.providerId)
    }
}
