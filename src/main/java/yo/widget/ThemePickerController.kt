/*
 * Drives the widget theme settings screen. It looks up views in the host activity, fills the
 * predefined-theme and icon-set tiles, and writes the chosen theme's colors and icon set into the
 * preview WidgetSettings. Callers must pass both settings objects before initViews, which reads
 * the saved theme, binds listeners and draws the tiles; the color boxes exist only after initViews
 * runs. Tile clicks and the system/custom radio group go through selectTheme, which updates the
 * preview and currentTheme through applyThemePreview, redraws both tile rows and then fires the
 * widget-changed event.
 */
package yo.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import ext.getChildViews
import app.android.ext.setVisibleOrGone
import i18n.Localizer
import app.thumbnail.DrawableResources
import rs.core.event.EventDispatcher
import app.ui.intent.DrawableUtils
import app.ui.intent.obtainStyledAttrs
import app.weather3.WeatherText
import yo.app.R
import yo.widget.view.ColorBoxTextView
import yo.widget.WidgetSettings.ThemeType

class ThemePickerController(private val activity: FragmentActivity) {
    /**
     * Read only by initViews, for the starting theme and the starting box colors, so it must be
     * set before initViews.
     */
    private lateinit var widgetInfos: WidgetSettings

    /**
     * preview view settings
     */
    private lateinit var previewWidgetInfos: WidgetSettings

    private lateinit var backgroundColorBox: ColorBoxTextView

    private lateinit var textColorBox: ColorBoxTextView

    /**
     * When true, the device-theme tile draws its sample text in the device accent color instead of
     * the primary text color.
     */
    private var useDeviceColors = false

    private var themeChangedEvent = EventDispatcher<String>()

    /**
     * Fired by selectTheme with the newly applied theme, after the preview and both tile rows have
     * been updated.
     */
    private var widgetChangedEvent = EventDispatcher<ThemeType>()

    /**
     * Only decides the result while the theme is THEME_CUSTOM; predefined themes dictate their own
     * icon set in resolveIconSet and applyThemePreview.
     */
    private var selectedIconSet = "shape"

    private var currentTheme: ThemeType = ThemeType.THEME_DARK
    /**
     * Theme restored when the user switches the radio group from system back to custom, so leaving
     * and re-entering the device theme keeps the earlier choice.
     */
    private var lastNonDeviceTheme = ThemeType.THEME_DARK

    private fun updateThemeContainers() {
        // The device container shows only when the system radio is checked and the API level is 31
        // (S) or higher; otherwise the custom container shows.
        val isDeviceTheme = getThemeRadioGroup().getCheckedRadioButtonId() == R.id.systemTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        getDeviceThemeContainer().setVisibleOrGone(isDeviceTheme)
        getCustomThemeContainer().setVisibleOrGone(!isDeviceTheme)
    }

    private fun selectTheme(theme: ThemeType) {
        // Entering the custom theme seeds the icon set from the predefined theme being left: dark
        // gives "shape", light gives "color", and any other theme keeps the current selection.
        if (theme == ThemeType.THEME_CUSTOM) {
            when {
                currentTheme == ThemeType.THEME_DARK -> setIconSet("shape")
                currentTheme == ThemeType.THEME_LIGHT -> setIconSet("color")
            }
        }
        // applyThemePreview must run before the tiles are redrawn, because the redraw reads
        // currentTheme to decide which tile is activated.
        applyThemePreview(theme)
        updatePredefinedThemes()
        updateIconItems()
        widgetChangedEvent.dispatch(theme)
    }

    private fun getCustomThemeContainer(): View {
        return activity.findViewById(R.id.custom_theme_container)
    }

    private fun getCustomThemeRadio(): RadioButton {
        return activity.findViewById(R.id.customTheme)
    }

    private fun getDeviceThemeContainer(): View {
        return activity.findViewById(R.id.device_theme_container)
    }

    private fun openColorPicker(viewId: Int) {
        // OR-ing with 0xff000000 sets the top 8 bits (alpha) so the picker always starts from a
        // fully opaque color, even when the stored color is translucent.
        val color = (if (viewId == R.id.background_color) previewWidgetInfos.backgroundColor else previewWidgetInfos.textColor) or 0xff000000.toInt()
        ColorPickerDialog.newBuilder()
            .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
            .setAllowPresets(false)
            .setDialogId(viewId)
            .setColor(color)
            .show(this.activity)
    }

    /**
     * Rebuilt on every theme or icon change: each child of the icon row is styled by its view id,
     * tagged with its icon set name and given a fresh click listener. A child with any other id
     * throws an Error.
     */
    private fun updateIconItems() {
        val container = activity.findViewById<ViewGroup>(R.id.icon_colors_items)
        val n = container.childCount
        for (i in 0 until n) {
            val item = container.getChildAt(i) as ViewGroup
            val contentContainer = item.findViewById<View>(R.id.content_container)
            // Mirrors focus into the selected state, so the tile highlights when reached by
            // keyboard or remote focus.
            item.setOnFocusChangeListener({ v: View, b: Boolean ->
                item.isSelected = b
                Unit
            })
            val icon = item.findViewById<ImageView>(R.id.icon)

            val tag = when {
                item.id == R.id.shape_icon_item -> {
                    val colorList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint))
                    ImageViewCompat.setImageTintList(icon, colorList)
                    contentContainer.setBackgroundResource(R.drawable.widget_theme_background)
                    "shape"
                }
                item.id == R.id.color_icon_item -> {
                    contentContainer.background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff"))
                    "color"
                }
                item.id == R.id.color_bright_icon_item -> {
                    contentContainer.background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff"))
                    icon.setImageResource(DrawableResources.colorBrightIcon)
                    "colorBright"
                }
                else -> throw Error("NOT implemented")
            }
            item.setTag(tag)
            // Picking an icon switches the preview to THEME_CUSTOM; that branch of
            // applyThemePreview leaves the colors alone, so the preview keeps the colors of the
            // theme it came from. Only the theme-changed event fires here, not the widget-changed
            // event.
            item.setOnClickListener {
                selectedIconSet = item.tag as String
                if (currentTheme != ThemeType.THEME_CUSTOM) {
                    applyThemePreview(ThemeType.THEME_CUSTOM)
                    updatePredefinedThemes()
                }
                updateIconItems()
                themeChangedEvent.dispatch(selectedIconSet)
            }
            // An icon tile appears activated only under the custom theme; under a predefined theme
            // none of them is.
            item.setActivated(currentTheme == ThemeType.THEME_CUSTOM && tag == selectedIconSet)
        }
    }

    /**
     * Redraws the predefined theme tiles plus, on API 31 and above, the device theme tile, which
     * lives outside the container and is appended to the list. Each tile gets its preview
     * background, a sample temperature, its ThemeType value as tag and a click listener that calls
     * selectTheme.
     */
    private fun updatePredefinedThemes() {
        val container = activity.findViewById<ViewGroup>(R.id.predefined_themes)
        val themeItems = container.getChildViews()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val v = activity.findViewById<View>(R.id.device_theme_item)!!
            themeItems.add(v)
        }
        var n = themeItems.size
        for (i in 0 until n) {
            val item = themeItems[i] as ViewGroup
            val contentContainer = item.findViewById<View>(R.id.content_container)
            contentContainer.setBackgroundResource(R.drawable.widget_theme_background)
            item.setOnFocusChangeListener({ v: View, b: Boolean ->
                item.isSelected = b
                Unit
            })
            val text = item.findViewById<TextView>(R.id.text)
            // Every tile shows the same sample temperature as text; the branches below only change
            // its colors.
            text.text = WeatherText.formatTemperature(5f, false, true)
            text.setTextColor(-1)

            val icon = item.findViewById<ImageView>(R.id.icon)
            var themeType: ThemeType
            when {
                item.id == R.id.dark_theme_item -> {
                    themeType = ThemeType.THEME_DARK
                    val colorList: ColorStateList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint))
                    ImageViewCompat.setImageTintList(icon, colorList)
                }
                item.id == R.id.dark_with_color_theme_item -> {
                    themeType = ThemeType.THEME_DARK_COLOR
                }
                item.id == R.id.light_theme_item -> {
                    themeType = ThemeType.THEME_LIGHT
                    contentContainer.background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6"))
                    text.setTextColor(-13619152)
                }
                item.id == R.id.device_theme_item -> {
                    themeType = ThemeType.THEME_DEVICE

                    // Reads accent, background and primary text colors from the platform day/night
                    // theme so the device tile previews system colors.
                    val colorScheme = activity.obtainStyledAttrs(
                        android.R.style.Theme_DeviceDefault_DayNight,
                        intArrayOf(android.R.attr.colorAccent, android.R.attr.colorBackground, android.R.attr.textColorPrimary)
                    )
                    val backgroundColor1 = activity.resources.getColor(R.color.dynamic_background_color)
                    contentContainer.background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, backgroundColor1)
                    var textColor = colorScheme.textColorPrimary
                    if (useDeviceColors) {
                        textColor = colorScheme.accent
                    }
                    text.setTextColor(textColor)
                }
                else -> throw Error("NOT implemented")
            }
            item.setTag(themeType.value)
            // While the device theme is current, the activated state of the predefined tiles is
            // left as it was.
            if (currentTheme != ThemeType.THEME_DEVICE) {
                item.setActivated(themeType == currentTheme)
            }
            item.setOnClickListener {
                selectThemeType(themeType)
            }
            if (themeType == ThemeType.THEME_DEVICE) {
                // The whole device theme container also selects the device theme when clicked; the
                // listener is set again on every redraw.
                activity.findViewById<View>(R.id.device_theme_container).setOnClickListener {
                    selectThemeType(themeType)
                }
            }
        }
    }

    private fun selectThemeType(themeType: ThemeType) {
        this.selectTheme(themeType)
    }

    private fun getSystemThemeRadio(): RadioButton {
        return activity.findViewById(R.id.systemTheme)
    }

    private fun getThemeRadioGroup(): RadioGroup {
        return activity.findViewById(R.id.theme)
    }

    fun setIconSet(iconSet: String) {
        selectedIconSet = iconSet
        updateIconItems()
    }

    fun setPreviewWidgetInfos(widgetInfos: WidgetSettings) {
        previewWidgetInfos = widgetInfos
    }

    fun setUseDeviceColors(value: Boolean) {
        useDeviceColors = value
    }

    fun setWidgetInfos(widgetInfos: WidgetSettings) {
        this.widgetInfos = widgetInfos
    }

    fun setBackgroundColorBox(color: Int) {
        backgroundColorBox.setBoxColor(color)
    }

    fun setTextColorBox(color: Int) {
        textColorBox.setBoxColor(color)
    }

    /**
     * Writes the preset colors, alpha and icon set of the given theme into the preview settings,
     * then mirrors the preview colors into the two color boxes. THEME_CUSTOM changes nothing, so
     * the current preview values stay. Needs initViews and setPreviewWidgetInfos to have run
     * first.
     */
    fun applyThemePreview(theme: ThemeType) {
        when (theme) {
            ThemeType.THEME_LIGHT -> {
                previewWidgetInfos.setBackgroundAlpha(0.6f)
                previewWidgetInfos.backgroundColor = -1
                previewWidgetInfos.textColor = -13619152
                previewWidgetInfos.setIconSet("color")
            }
            ThemeType.THEME_DARK -> {
                previewWidgetInfos.setBackgroundAlpha(0.4f)
                previewWidgetInfos.backgroundColor = -16639698
                previewWidgetInfos.textColor = -1
                previewWidgetInfos.setIconSet("shape")
            }
            ThemeType.THEME_CUSTOM -> {}
            ThemeType.THEME_DARK_COLOR -> {
                previewWidgetInfos.setBackgroundAlpha(0.4f)
                previewWidgetInfos.backgroundColor = -16639698
                previewWidgetInfos.textColor = -1
                previewWidgetInfos.setIconSet("colorBright")
            }
            ThemeType.THEME_DEVICE -> {
                // Only change the iconSet here, keep alpha and colors unchanged
                previewWidgetInfos.setIconSet("shape")
            }
        }
        backgroundColorBox.setBoxColor(previewWidgetInfos.backgroundColor)
        textColorBox.setBoxColor(previewWidgetInfos.textColor)
        // THEME_DEVICE below API 31 throws here, so the preview's theme and currentTheme are not
        // updated in that case.
        if (theme == ThemeType.THEME_DEVICE && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw IllegalArgumentException("Old devices can not have DEVICE theme")
        }
        previewWidgetInfos.theme = theme

        currentTheme = theme
    }

    fun dispatchChanges() {
        // Removes every listener registered on the theme-changed event.
        themeChangedEvent.removeAll()
    }

    /**
     * Example: THEME_DARK_COLOR gives "colorBright" whatever is selected, while THEME_CUSTOM with
     * selectedIconSet "color" gives "color" and with any unknown name falls back to "shape".
     */
    fun resolveIconSet(): String {
        // Predefined themes dictate the icon set; the custom theme uses the selected one
        if (currentTheme == ThemeType.THEME_LIGHT) {
            return "color"
        } else if (currentTheme == ThemeType.THEME_DARK) {
            return "shape"
        } else if (currentTheme == ThemeType.THEME_DARK_COLOR || currentTheme == ThemeType.THEME_DEVICE) {
            return "colorBright"
        } else if ("color" == selectedIconSet) {
            return "color"
        } else {
            if ("colorBright" == selectedIconSet) {
                return "colorBright"
            }
            return "shape"
        }
    }

    fun getThemeChangedEvent(): EventDispatcher<String> {
        return themeChangedEvent
    }

    fun getWidgetChangedEvent(): EventDispatcher<ThemeType> {
        return widgetChangedEvent
    }

    fun getCurrentTheme(): ThemeType {
        return currentTheme
    }

    /**
     * Must run once, after setWidgetInfos and setPreviewWidgetInfos and after the activity's
     * layout holds all the looked-up views.
     */
    fun initViews() {
        backgroundColorBox = activity.findViewById(R.id.background_color)
        textColorBox = activity.findViewById(R.id.text_color)
        backgroundColorBox.text = Localizer.translate("Background color")
        textColorBox.text = Localizer.translate("Text color")

        activity.findViewById<TextView>(R.id.device_theme_title).setText(Localizer.translate("System theme"))
        backgroundColorBox.setOnClickListener {
            openColorPicker(backgroundColorBox.id)
        }
        textColorBox.setOnClickListener { openColorPicker(textColorBox.id) }

        // currentTheme has to be set before the tiles are drawn, so the saved theme's tile comes
        // up activated.
        currentTheme = widgetInfos.theme
        updatePredefinedThemes()

        updateIconItems()
        backgroundColorBox.setBoxColor(widgetInfos.backgroundColor)
        textColorBox.setBoxColor(widgetInfos.textColor)
        getThemeRadioGroup().setVisibleOrGone(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val customThemeChecked = currentTheme != ThemeType.THEME_DEVICE
            // The initial check happens before the listener is attached, so restoring the saved
            // choice does not call selectTheme or overwrite the preview.
            getThemeRadioGroup().check(if (customThemeChecked) R.id.customTheme else R.id.systemTheme)
            getThemeRadioGroup().setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == R.id.systemTheme) {
                    lastNonDeviceTheme = currentTheme
                    selectTheme(ThemeType.THEME_DEVICE)
                } else {
                    selectTheme(lastNonDeviceTheme)
                }
                updateThemeContainers()
            }
            getSystemThemeRadio().setText(Localizer.translate("System theme"))
            getCustomThemeRadio().setText(Localizer.translate("Custom"))
        }
        if (currentTheme != ThemeType.THEME_DEVICE) {
            // Remember the last non-device theme
            lastNonDeviceTheme = currentTheme
        }
        // Runs last so the container visibility matches the radio state just restored.
        updateThemeContainers()
    }
}
