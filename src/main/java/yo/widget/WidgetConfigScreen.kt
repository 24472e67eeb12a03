/*
 * Drives a widget configuration screen. Switches, a transparency seek bar and a theme picker edit
 * a cloned copy of the shared widget settings, and saving writes that copy back. The host must
 * call the setters (state flags, widget id and type, lock, reconfiguration, finish action) before
 * initViews, because initViews reads them. initViews builds previewWidgetInfos before setupPreview
 * creates widgetController, and every later refreshPreview rebuilds the preview from that
 * controller's RemoteViews. Picking a location goes through an activity result and may load
 * location info first. Confirming may ask for background location permission before saving, then
 * either runs finishAction (when locked) or returns a result intent and finishes the activity.
 */
package yo.widget

import app.thumbnail.DimenResources
import app.thumbnail.DrawableResources
import debug.Assert
import app.location.CityIdResolver
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import app.location.LocationRepository
import app.android.ext.setVisibleOrGone
import app.background.AppHost
import appcore.PermissionDialog
import app.ui.intent.DimensionUtils
import app.widget4.ForecastWidgetController
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import callback.Callback2
import i18n.Localizer
import logging.Logger
import rs.core.event.BaseEvent
import rs.core.event.ChangeListener
import rs.core.p
import permissions.PermissionUiController
import app.state2.StateFlags
import app.state2.WidgetConfigActivity
import app.state2.WidgetOptions
import yo.app.R.id
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationPickerActivity
import yo.ui.view.YoSwitch
import yo.widget.WidgetSettings as WidgetInfos
import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * Renders widget configuration screen.
 */
class WidgetConfigScreen(activity: FragmentActivity) {
    /**
     * Stored as a plain Activity. The two helpers below still receive the FragmentActivity
     * constructor parameter, because in property initializers the parameter shadows this property.
     */
    private val activity: Activity = activity

    /**
     * Read by initViews and updateFontSectionVisibility: isLoaded shows the location switch,
     * isDirty shows the controls switch, and isEnabled allows the font section.
     */
    private var configurationState = StateFlags()

    /**
     * Shared settings taken from the app model in initViews; written only by saveWidgetInfo and by
     * the rounded-corner override on newer systems.
     */
    private lateinit var widgetInfos: WidgetInfos
    /**
     * Clone of the shared settings that every control edits. saveWidgetInfo copies its colors,
     * theme and corners back into the shared settings.
     */
    private lateinit var previewWidgetInfos: WidgetInfos
    /**
     * Created in setupPreview, so refreshPreview, refreshController and onDestroy must not run
     * before initViews has finished.
     */
    private lateinit var widgetController: WidgetController

    private val permissionHelper = PermissionUiController(activity)
    private val previewController = ThemePickerController(activity)
    /**
     * Types 1, 2, 5 and 6 count as compact; type 3 turns on device colors and forces show-controls
     * off on reconfiguration.
     */
    private var widgetType = 0
    /**
     * Either "#home" or a picked location id; the save and finish paths check it is not null.
     */
    private var selectedLocationId: String? = null
    /**
     * When true, onResume does not save, the create button is shown, show-controls starts from the
     * shared setting and setupControls keeps "#home".
     */
    private var isReconfiguration = false
    private var widgetId = 0
    private lateinit var locationName: TextView
    private lateinit var backgroundAlphaSeekBar: SeekBar

    private lateinit var toShowLocation: YoSwitch
    private lateinit var isRoundedCorners: YoSwitch
    private lateinit var toShowControls: YoSwitch
    private lateinit var boldFont: YoSwitch

    /**
     * When true, the location rows and controls switch are hidden, the location name is not
     * updated, the button reads "Create Widget" and finishing runs finishAction instead of closing
     * the activity.
     */
    private var isLocked = false
    private var finishAction: Runnable? = null
    /**
     * Held only between showLocationPermissionDialog and permissionCallback, which reads the
     * result and clears it.
     */
    private var dialog: PermissionDialog? = null

    /**
     * Registered on the picker's widget-changed event. For any theme but custom, the seek bar is
     * reset from the preview alpha: alpha 0.75 gives progress 25. The forecast controller is
     * updated before the preview is rebuilt.
     */
    private val themeSelectListener = object : ChangeListener<WidgetInfos.ThemeType> {
        override fun onEvent(value: WidgetInfos.ThemeType) {
            if (WidgetInfos.ThemeType.THEME_CUSTOM.value != value.value) {
                backgroundAlphaSeekBar.progress =
                    ((1 - previewWidgetInfos.getBackgroundAlpha()) * 100).toInt()
            }
            refreshController()
            refreshPreview()
            updateFontSectionVisibility(value)
        }
    }

    /**
     * Registered on the picker's theme-changed event; the received string is stored as the preview
     * icon set.
     */
    private val locationSelectListener = object : ChangeListener<String> {
        override fun onEvent(value: String) {
            previewWidgetInfos.setIconSet(value)
            refreshPreview()
        }
    }

    /**
     * A background_color dialog id sets the background color; any other id goes to
     * setBackgroundAlpha, which stores the color as text color.
     */
    fun onColorChanged(dialogId: Int, color: Int) {
        refreshController()
        if (dialogId == id.background_color) {
            setBackgroundColor(color)
        } else {
            setBackgroundAlpha(color)
        }
    }

    /**
     * Results are ignored unless the helper holds a specific or default callback for this request
     * code.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (!permissionHelper.hasCallback(requestCode) && !permissionHelper.hasDefaultCallback(requestCode)) return
        permissionHelper.handlePermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * For a new widget, every resume saves the current choices and notifies the host. This needs
     * initViews to have run, since it reads the seek bar and switches.
     */
    fun onResume() {
        if (!isReconfiguration) saveWidgetInfo()
    }

    /**
     * Sets widget configuration state flags.  Determines what visual elements to enable and how.
     */
    fun setConfigurationState(value: StateFlags) {
        configurationState = value
    }

    fun setFinishAction(value: Runnable?) {
        finishAction = value
    }

    fun setReconfiguration(value: Boolean) {
        isReconfiguration = value
    }

    fun setWidgetType(value: Int) {
        widgetType = value
    }

    fun setLocked(value: Boolean) {
        isLocked = value
    }

    fun setWidgetId(value: Int) {
        widgetId = value
    }

    /**
     * The device theme blocks the font section only for compact widget types.
     */
    private fun isDeviceThemeDisabled(theme: WidgetInfos.ThemeType?): Boolean {
        return theme == WidgetInfos.ThemeType.THEME_DEVICE && isCompactWidgetType()
    }

    /**
     * Disposes the preview controller, flushes picker changes, and releases the permission helper.
     */
    fun onDestroy() {
        if (Logger.enabled) p("WidgetConfigurationActivity.onDestroy()")
        widgetController.dispose()
        previewController.dispatchChanges()
        // release the wallpaper loaded by WallpaperManager#getDrawable()
        val wallpaperManager = WallpaperManager.getInstance(activity)
        wallpaperManager?.forgetLoadedWallpaper()

        permissionHelper.release()
    }

    /**
     * Order matters here: previewWidgetInfos must exist before the picker and setupControls use
     * it, and setupPreview must create widgetController before the picker listeners are added,
     * since those listeners refresh the preview.
     */
    fun initViews() {
        val locationTitle = activity.findViewById<View>(id.location_title) as TextView
        locationTitle.text = Localizer.translate("Location")
        locationTitle.visibility = if (isLocked) View.GONE else View.VISIBLE

        locationName = activity.findViewById(id.location_name)
        locationName.setOnClickListener { openLocationPicker() }

        val property = activity.findViewById<View>(id.location_property)
        property.visibility = if (isLocked) View.GONE else View.VISIBLE

        boldFont = activity.findViewById(id.bold_font)
        boldFont.text = Localizer.translate("Bold font")
        toShowLocation = activity.findViewById(id.show_location)
        // The location switch is visible only in the loaded state, and it is labelled and checked
        // by default only when not locked.
        toShowLocation.visibility = if (configurationState.isLoaded) View.VISIBLE else View.GONE
        if (!isLocked) {
            toShowLocation.text = Localizer.translate("Show Location")
            toShowLocation.isChecked = true
        }

        toShowControls = activity.findViewById(id.show_controls_switch)
        toShowControls.text = Localizer.translate("Show controls")
        // Shown in the dirty state, but always hidden when locked.
        toShowControls.visibility = if (configurationState.isDirty) View.VISIBLE else View.GONE
        if (isLocked) {
            toShowControls.visibility = View.GONE
        }
        val weatherIconsLabelView = activity.findViewById<View>(id.weather_icons_label) as TextView
        weatherIconsLabelView.text = Localizer.translate("Weather icons")

        val themeLabelView: TextView = activity.findViewById(id.theme_label)
        themeLabelView.text = Localizer.translate("Theme")

        widgetInfos = AppHost.model.widgetSettings
        var widgetInfo = widgetInfos.getWidgetInfo(widgetId)
        // No stored info for this widget id means a new widget, which starts on the home location.
        if (widgetInfo == null) {
            widgetInfo = WidgetInfo(widgetId, widgetType, "#home")
        }
        // The initial value comes from the shared settings, while the listener writes only to the
        // preview copy.
        boldFont.isChecked = widgetInfos.boldFont
        boldFont.setOnCheckedChangeListener { _, isChecked ->
            previewWidgetInfos.boldFont = isChecked
            refreshPreview()
        }

        // The widget's info is added to the clone so the preview has it even for a new widget; the
        // shared settings stay unchanged until saved.
        previewWidgetInfos = widgetInfos.clone() as WidgetInfos
        previewWidgetInfos.addWidgetInfo(widgetInfo)
        previewController.setWidgetInfos(widgetInfos)
        previewController.setPreviewWidgetInfos(previewWidgetInfos)
        val useDeviceColors = isCompactWidgetType() || widgetType == 3
        previewController.setUseDeviceColors(useDeviceColors)
        previewController.initViews()

        // On reconfiguration the shared show-controls value wins, forced to false for type 3; a
        // new widget uses its own info's value.
        if (isReconfiguration) {
            var showControls = widgetInfos.showControls
            if (widgetType == 3) showControls = false
            toShowControls.isChecked = showControls
            widgetInfo.showControls = showControls
        } else {
            toShowControls.isChecked = widgetInfo.showControls
        }
        // Throws if the preview copy has no info for this widget id.
        toShowControls.setOnCheckedChangeListener { _, isChecked ->
            val widgetInfoOut = previewWidgetInfos.getWidgetInfo(widgetId)
                ?: throw IllegalStateException("Required value was null.")
            widgetInfoOut.showControls = isChecked
            refreshPreview()
        }

        backgroundAlphaSeekBar = activity.findViewById<View>(id.background_alpha_seekBar) as SeekBar
        val iconSet = widgetInfos.getIconSet()
        previewController.setIconSet(iconSet)

        val transparencyLabelView: TextView = activity.findViewById(id.background_alpha_label)
        transparencyLabelView.text = Localizer.translate("Transparency")

        isRoundedCorners = activity.findViewById<YoSwitch>(id.rounded_corners)

        // True on Android S and newer. There the switch is hidden and rounded corners are forced
        // on in both the shared and the preview settings.
        val isOldDevice = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
        isRoundedCorners.setVisibleOrGone(!isOldDevice)
        if (isOldDevice) {
            widgetInfos.roundedCorners = true
            previewWidgetInfos.roundedCorners = true
        }
        isRoundedCorners.isChecked = widgetInfos.roundedCorners
        isRoundedCorners.text = Localizer.translate("Rounded corners")
        isRoundedCorners.setOnCheckedChangeListener { button, v ->
            previewWidgetInfos.roundedCorners = v
            refreshController()
            refreshPreview()
        }
        val createWidgetButton = activity.findViewById<View>(id.create_widget_button)
        createWidgetButton.visibility = if (isReconfiguration) View.VISIBLE else View.GONE
        setupControls()
        setupPreview()
        previewController.getThemeChangedEvent().addListener(locationSelectListener)
        previewController.getWidgetChangedEvent().addListener(themeSelectListener)
        updateFontSectionVisibility(previewController.getCurrentTheme())
    }

    private fun isCompactWidgetType(): Boolean {
        return widgetType == 2 || widgetType == 1
                || widgetType == 6 || widgetType == 5
    }

    private fun updateFontSectionVisibility(theme: WidgetInfos.ThemeType?) {
        val fontSection = activity.findViewById<View>(id.font_section)
        // Visible only when the state flags are enabled and the theme is not device-on-compact;
        // the section view must exist or this throws.
        val shouldBeVisible = configurationState.isEnabled && !isDeviceThemeDisabled(theme)
        fontSection!!.setVisibleOrGone(shouldBeVisible)
    }

    /**
     * Builds the label from the selected id. An id not in the repository gives an empty name;
     * "#home" with a home location named Paris gives "Home (Paris)", or just "Home" if no home is
     * found.
     */
    private fun updateLocationName() {
        if (isLocked) return
        val widgetManager = YoModel.locationManager
        val location = LocationRepository.findById(selectedLocationId)
        var name = (if (location != null) location.getName() else "")
        val isHome = selectedLocationId == "#home"
        if (isHome) {
            name = Localizer.translate("Home")
            val homeLocation = LocationRepository.findById(widgetManager.getHomeId())
            val homeName = if (homeLocation != null) homeLocation.getName() else null
            if (homeName != null) {
                name = "$name ($homeName)"
            }
        }
        locationName.text = name
    }

    /**
     * The result comes back through onActivityResult, which the host activity must forward with
     * request code 2.
     */
    private fun openLocationPicker() {
        val intent = Intent(activity, LocationPickerActivity::class.java)
        activity.startActivityForResult(intent, LOCATION_SELECTION_REQUEST)
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Rebuilds the preview from the controller's RemoteViews. Options come from AppWidgetManager
     * when they include a minimum width, else from the host's default size for the widget type.
     * Portrait uses minWidth by maxHeight and landscape uses maxWidth by minHeight, converted from
     * dp to pixels.
     */
    private fun refreshPreview() {
        val previewPanel = activity.findViewById<ViewGroup>(id.preview)
        val previewContainer = activity.findViewById<ViewGroup>(id.preview_holder)
        // Throws if the controller yields no RemoteViews.
        val remoteViews = checkNotNull(widgetController.createRemoteViews()) { "remoteViews is null" }
        val host = AppHost.weatherPanel
        val appWidgetOptions = AppWidgetManager.getInstance(activity).getAppWidgetOptions(widgetId)
        var options: WidgetOptions? =
            if (appWidgetOptions != null) {
                WidgetOptions(appWidgetOptions)
            }
            else {
                null
            }
        // Falls back to the host's size for the widget type, which must not be null either.
        if (options == null || !options.hasMinWidth()) options = host.getWidgetSize(widgetType)
        checkNotNull(options)
        widgetController.options = options
        // Inflated against the holder as parent before the old views are removed.
        val applied = remoteViews.apply(activity.applicationContext, previewContainer)
        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val w = DimensionUtils.dpToPx(activity, if (isPortrait) options.minWidth else options.maxWidth)
        val h = DimensionUtils.dpToPx(activity, if (isPortrait) options.maxHeight else options.minHeight)

        val params = previewContainer.layoutParams as FrameLayout.LayoutParams
        params.width = w
        params.height = h
        previewContainer.layoutParams = params

        val p = previewPanel.layoutParams as RelativeLayout.LayoutParams
        // The panel is taller than the preview by twice the widget padding: a 300 px preview with
        // 16 px padding gives a 332 px panel.
        p.height = h + activity.resources.getDimensionPixelSize(DimenResources.WIDGET_PADDING) * 2
        previewPanel.layoutParams = p

        previewContainer.removeAllViews()
        // On S and newer, the holder gets a rounded background with the system inner widget radius
        // and clips to its outline; mutate keeps the radius change off other users of the same
        // drawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val drawable = checkNotNull(ContextCompat.getDrawable(activity, DrawableResources.ROUNDED)).mutate() as GradientDrawable
            drawable.cornerRadius =
                activity.resources.getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius)
                    .toFloat()
            previewContainer.background = drawable
            previewContainer.clipToOutline = true
        }

        previewContainer.addView(applied)
    }

    /**
     * Only forecast controllers are refreshed; other controller types are left as they are.
     */
    private fun refreshController() {
        if (widgetController is ForecastWidgetController) {
            (widgetController as ForecastWidgetController).updateIfEnabled()
        }
    }

    /**
     * Unlike refreshController, this targets the host's live controller for this widget id rather
     * than the preview one.
     */
    private fun refreshWidgetController() {
        val controller = AppHost.weatherPanel.getController(widgetId)
        if (controller is ForecastWidgetController) {
            controller.updateIfEnabled()
        }
    }

    private fun setBackgroundColor(color: Int) {
        previewWidgetInfos.backgroundColor = color
        previewController.setBackgroundColorBox(color)
        refreshPreview()
    }

    /**
     * Despite its name, the color becomes the preview text color and the text color box.
     */
    private fun setBackgroundAlpha(color: Int) {
        previewWidgetInfos.textColor = color
        previewController.setTextColorBox(color)
        refreshPreview()
    }

    /**
     * Shows the wallpaper behind the preview when it can be read. It then builds a controller from
     * the preview settings with updates and enabled turned off, so the controller only redraws the
     * preview on its own events. isReady is set before start, and the method ends with the first
     * preview render.
     */
    private fun setupPreview() {
        val previewBackground = activity.findViewById<ImageView>(id.preview_background)
        val wallpaperDrawable = wallpaperDrawable
        if (wallpaperDrawable != null) {
            previewBackground.setImageDrawable(wallpaperDrawable)
        }

        val widgetInfo = checkNotNull(previewWidgetInfos.getWidgetInfo(widgetId))

        widgetController = AppHost.weatherPanel.createController(activity, widgetType, widgetInfo)
        widgetController.style = previewWidgetInfos
        widgetController.setUpdatesEnabled(false)
        widgetController.isEnabled = false
        widgetController.eventDispatcher.addListener(object : ChangeListener<BaseEvent> {
            override fun onEvent(value: BaseEvent) {
                refreshPreview()
            }
        })
        widgetController.isReady = true
        widgetController.start()

        refreshPreview()
    }

    /**
     * Only OK results for the location request are handled; a missing locationId triggers an
     * assertion.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        if (LOCATION_SELECTION_REQUEST == requestCode) {
            val locationId = data?.getStringExtra("locationId")
            Assert.assertNotNull(locationId, "locationId is null, intent=$data")
            onLocationPicked(locationId)
        }
    }

    /**
     * A new widget takes its location from its stored info, while reconfiguration keeps "#home".
     * The seek bar shows transparency, so progress is (1 - alpha) * 100: alpha 0.75 gives 25.
     */
    private fun setupControls() {
        selectedLocationId = "#home"
        if (!isReconfiguration) {
            val info = previewWidgetInfos.getWidgetInfo(widgetId) as WidgetInfo
            selectedLocationId = info.locationId
        }
        updateLocationName()
        val widgetSettings = AppHost.model.widgetSettings
        backgroundAlphaSeekBar.progress = ((1 - widgetSettings.getBackgroundAlpha()) * 100).toInt()
        previewWidgetInfos.setBackgroundAlpha(widgetSettings.getBackgroundAlpha())
        backgroundAlphaSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The inverse mapping: progress 0 gives alpha 1 and progress 100 gives alpha 0.
                previewWidgetInfos.setBackgroundAlpha(1 - seekBar.progress / 100.0f)
                refreshController()
                refreshPreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Do nothing.
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Do nothing.
            }
        })
        // The same button is shown or hidden by initViews depending on reconfiguration.
        val createWidgetButton: Button = activity.findViewById(id.create_widget_button)
        createWidgetButton.text = Localizer.confirmLabel()
        if (isLocked) {
            createWidgetButton.text = Localizer.translate("Create Widget")
        }
        createWidgetButton.setOnClickListener { onCreateClicked() }
    }

    /**
     * Any exception while reading the wallpaper yields null, leaving the preview background empty.
     */
    private val wallpaperDrawable: Drawable?
        get() {
            val wallpaperManager = WallpaperManager.getInstance(activity)
            return try {
                wallpaperManager.drawable
            } catch (e: Exception) {
                null
            }
        }

    private fun onLocationPicked(locationId: String?) {
        p("$locationId tapped")
        // A searched location the app has not stored yet: its info is loaded first, as
        // SelectLocationTask does for the main screen, and the pick is handled once it is known.
        val resolvedId = YoModel.locationManager.resolveId(locationId)
        // After a successful load this method runs again with the same id and then finds the
        // location. A failed load leaves the selection unchanged.
        if (resolvedId != null && LocationRepository.findById(resolvedId) == null) {
            val request = LocationInfoRequest(resolvedId)
            request.clientItem = "WidgetConfigScreen"
            val task = LocationInfoLoadTask(request)
            task.setOnFinishCallbackFun { if (task.isSuccess()) onLocationPicked(locationId) }
            task.start()
            return
        }
        // Stores the pick in the preview info, points the controller at it, starts a load for the
        // new location and updates the label.
        selectedLocationId = locationId
        val widgetInfo = previewWidgetInfos.getWidgetInfo(widgetId) as WidgetInfo
        widgetInfo.locationId = checkNotNull(selectedLocationId)
        widgetController.updateLocation()
        widgetController.widgetModel.model.computeController.current.createLoadTask(false, 0L, false).start()
        updateLocationName()
    }

    /**
     * Permission is needed only on Android Q and newer, when background location is not granted,
     * the home location is selected, and either geo location is active or no fixed home is set.
     * Otherwise the widget is created at once.
     */
    private fun onCreateClicked() {
        val locationManager = YoModel.locationManager

        val permissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && "#home" == selectedLocationId && (
                locationManager.isGeoActive() || !locationManager.hasFixedHome()
                )
        if (!permissionNeeded) {
            createWidgetAndFinish()
            return
        }
        showLocationPermissionDialog()
    }

    /**
     * The dialog is kept so permissionCallback can read its result.
     */
    private fun showLocationPermissionDialog() {
        val dialog = PermissionDialog(permissionHelper, 2)
        dialog.setMessage(Localizer.translate("YoWindow widgets are not able to display your current location."))
        dialog.callbacks.addCallback(permissionCallback)
        dialog.start()
        this.dialog = dialog
    }

    /**
     * Result 3 stops here and the screen stays open; any other result goes on to create the
     * widget.
     */
    private val permissionCallback = Callback2 {
        val dialog = checkNotNull(dialog)
        val result = dialog.result()
        this.dialog = null
        if (result == 3) return@Callback2
        createWidgetAndFinish()
    }

    /**
     * Carries the widget id, the selected location and both switch states under the companion
     * keys.
     */
    private fun createResultIntent(): Intent {
        val resultValue = Intent()
        resultValue.setClass(activity, WidgetConfigActivity::class.java)
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        resultValue.putExtra(KEY_SELECTED_LOCATION_ID, selectedLocationId)
        resultValue.putExtra(KEY_SHOW_CONTROLS, toShowControls.isChecked)
        resultValue.putExtra(KEY_SHOW_LOCATION, toShowLocation.isChecked)
        return resultValue
    }

    /**
     * Saves first, which already notifies the host, then requires a non-empty normalized city id.
     * When locked, finishAction must be set and is run instead of returning a result. Otherwise
     * the host is notified and the activity finishes with RESULT_OK.
     */
    private fun createWidgetAndFinish() {
        if (Logger.enabled) p("createWidgetAndFinish(), widgetId=$widgetId")
        saveWidgetInfo()
        val locationId = checkNotNull(selectedLocationId)
        val cityId: String
        cityId = CityIdResolver.normalize(locationId)
        require(cityId != "") { "locationId is an empty string" }
        if (isLocked) {
            checkNotNull(finishAction).run()
            return
        }
        AppHost.weatherPanel.onWidgetConfigFinish(
            widgetType, widgetId,
            checkNotNull(selectedLocationId), toShowControls.isChecked
        )
        val resultValue = createResultIntent()
        activity.setResult(Activity.RESULT_OK, resultValue)
        activity.finish()
    }

    /**
     * Copies the seek bar alpha, the resolved icon set, the switches and the preview colors, theme
     * and corners into the shared settings. A device theme below Android S throws before the theme
     * is written, after the earlier fields are already stored. It then refreshes both controllers
     * and notifies the host, which needs selectedLocationId to be set.
     */
    private fun saveWidgetInfo() {
        val widgetSettings = AppHost.model.widgetSettings
        widgetSettings.setBackgroundAlpha(1 - backgroundAlphaSeekBar.progress / 100.0f)
        widgetSettings.setIconSet(previewController.resolveIconSet())
        widgetSettings.showControls = toShowControls.isChecked
        widgetSettings.backgroundColor = previewWidgetInfos.backgroundColor
        widgetSettings.textColor = previewWidgetInfos.textColor
        if (previewWidgetInfos.theme == WidgetInfos.ThemeType.THEME_DEVICE) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                throw IllegalArgumentException("Old devices can not have DEVICE theme")
            }
        }
        widgetSettings.theme = previewWidgetInfos.theme
        widgetSettings.roundedCorners = previewWidgetInfos.roundedCorners
        widgetSettings.boldFont = boldFont.isChecked
        refreshController()
        refreshWidgetController()
        val host = AppHost.weatherPanel
        host.onWidgetConfigFinish(
            widgetType,
            widgetId,
            checkNotNull(selectedLocationId),
            toShowControls.isChecked
        )
    }

    /**
     * Request code 2 for the location picker, and the extra keys used by createResultIntent.
     */
    companion object {
        private const val LOCATION_SELECTION_REQUEST = 2
        private const val KEY_SELECTED_LOCATION_ID = "selectedId"
        private const val KEY_SHOW_CONTROLS = "showControls"
        private const val KEY_SHOW_LOCATION = "showLocation"
    }
}
