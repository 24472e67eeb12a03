/*
 * Dialog where the user reports the weather outside by picking one of seven types and how long to
 * keep it. createDialogContent preselects the type from unexpired user weather, then
 * rebuildContent inflates the layout into a FrameLayout root. rebuildContent runs again when
 * orientation changes and restores the selection and interval from fields. Picking a type saves it
 * to the user-weather manager at once, Send queues a background report, and picking the selected
 * type again clears everything. Icons use day or night variants, depending on whether the sun is
 * below the horizon at home.
 */
package app.report

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import callback.Callback1
import i18n.Localizer.translate
import app.location.LocationInfo
import app.location.LocationManager
import app.location.LocationRepository
import app.thumbnail.DrawableResources
import rs.core.logTagged
import app.astro.SunCalculator
import analytics.Analytics
import time.TimeUtils
import app.menu2.YoDialogFragment
import app.weather3.WeatherCache
import app.weather3.WeatherManager
import weather.typelist.WeatherTypeAdapter
import weather.typelist.WeatherTypeItem
import yo.app.R
import yo.host.worker.ReportData
import yo.host.worker.ReportWeatherWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UserWeatherOptions

class ReportWeatherDialogFragment : YoDialogFragment() {
    @JvmField
    var onDismissListener: DialogInterface.OnDismissListener? = null
    @JvmField
    var reportSent = false
    private val solarCalculator = SunCalculator()

    /**
     * selectedIndex indexes this list. In landscape, its size of seven sets the number of grid
     * columns.
     */
    private val weatherItems = listOf(
        WeatherTypeItem("rain"),
        WeatherTypeItem("overcast"),
        WeatherTypeItem("partlyCloudy"),
        WeatherTypeItem("clear"),
        WeatherTypeItem("thunderstorm").apply { highlightIconResId = DrawableResources.thunderstorm },
        WeatherTypeItem("snow"),
        WeatherTypeItem("snowAndRain")
    )
    /**
     * Parallel to intervalMs: the same index gives the label and the duration, for example index 1
     * is 30 minutes.
     */
    private val intervalLabels = arrayOf("15 ${translate("m")}", "30 ${translate("m")}", "1 ${translate("h")}")
    private val intervalMs = arrayOf(900000L, 1800000L, 3600000L)

    private lateinit var rootView: ViewGroup
    /**
     * Looked up on each access, so it always refers to the views from the layout that
     * rebuildContent inflated most recently.
     */
    private val recyclerView
        get() = rootView.findViewById<RecyclerView>(R.id.recycler_view)

    private val sendButton
        get() = rootView.findViewById<Button>(R.id.button)

    /**
     * Orientation the content was built for, compared in onConfigurationChanged.
     */
    private var orientation = 0
    /**
     * True when the last selectWeatherItem moved the selection to a new index. clearSelection
     * resets it.
     */
    private var hasPendingSelection = false

    /**
     * Index of the selected item in [weatherItems].
     * Can be -1 which means that nothing is selected
     */
    private var selectedIndex = -1

    /**
     * index in intervalMs array
     */
    private var selectedIntervalIndex = 0

    // this is home location info
    private val locationInfo
        get() = LocationRepository.requireById(locationManager.getHomeId())
    private val selectedIntervalMs
        get() = intervalMs[selectedIntervalIndex]
    /**
     * Snapshot of the user weather, taken when the dialog content is created.
     */
    private val reportSettings = WeatherCache()
    private val locationManager: LocationManager
        get() = YoModel.locationManager

    val isNightAtHome: Boolean
        get() {
            val locationInfo = locationInfo
            return isNight(TimeUtils.now(), locationInfo)
        }

    /**
     * Night means the sun's altitude at nowMs over the location's earth position is below zero.
     * For example, -3 degrees gives true, and exactly 0 counts as day.
     */
    fun isNight(nowMs: Long, locationInfo: LocationInfo): Boolean {
        solarCalculator.setTime(nowMs)
        val sunPosition = solarCalculator.getSunPosition(locationInfo.getServer().earthPosition)
        return sunPosition.altitude < 0.0
    }

    /**
     * Only an orientation change rebuilds the views. Other configuration changes keep them.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        logTagged("ReportWeatherDialogFragment", "onConfigurationChanged")
        if (this.orientation != newConfig.orientation) {
            rebuildContent()
        }
        super.onConfigurationChanged(newConfig)
    }

    private fun resetDescription() {
        descriptionView?.setText(translate("What is the weather outside?"))
        descriptionView?.setTypeface(null, Typeface.NORMAL)
        descriptionView?.gravity = Gravity.START
    }

    private val descriptionView
        get() = rootView.findViewById<TextView>(R.id.weather_description)

    private fun doNothing() {
        // do nothing
    }

    override fun onDestroy() {
        logTagged("ReportWeatherDialogFragment", "onDestroy:")
        // an empty task is posted to the main looper
        Handler(Looper.getMainLooper()).post {
            doNothing()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        logTagged("ReportWeatherDialogFragment", "onDestroyView:")
        super.onDestroyView()
    }

    /**
     * The external listener runs after the base class has handled dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
        logTagged("ReportWeatherDialogFragment", "onDismiss")
    }

    override fun createDialogContent(bundle: Bundle?): Dialog {
        Analytics.logEvent("ugc_weather_dialog_open", null)
        weatherItems.forEach { it.updateIconResId(this.isNightAtHome) }
        val weatherManager = WeatherManager.userWeather
        // The previous choice is restored only if the user weather has not expired and its id
        // matches an item. Otherwise selectedIndex stays -1.
        if (!weatherManager.isExpired()) {
            val weatherId = weatherManager.weatherId
            if (weatherId != null) {
                val item = weatherItems.firstOrNull { it.id == weatherId }
                if (item != null) {
                    selectedIndex = weatherItems.indexOf(item)
                }
            }
        }
        reportSettings.copyFrom(weatherManager)

        val activity = requireActivity()
        val builder = AppCompatAlertDialog.Builder(activity)

        // rootView must exist before rebuildContent, because that method and every view getter
        // read this lateinit field.
        rootView = FrameLayout(activity)
        rebuildContent()

        builder.setView(rootView)
        builder.setCancelable(true)

        val dialog = builder.create()
        // Clears window dimming so the scene behind stays at full brightness.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        return dialog
    }

    /**
     * A click toggles. A different item is selected and saved right away. Clicking the selected
     * item clears it, resets the user weather and cancels any queued report work.
     */
    private fun onWeatherItemClick(item: WeatherTypeItem) {
        val index = weatherItems.indexOf(item)
        val selected = index != selectedIndex
        logTagged("ReportWeatherDialogFragment", "onWeatherItemClick: $index, selected=$selected")
        if (selected) {
            selectWeatherItem(item)

            // auto save
            saveSelection()
        } else {
            clearSelection()
            WeatherManager.userWeather.reset()
            val context = requireContext()
            ReportWeatherWorker.cancel(context)
        }
    }

    private fun clearSelection() {
        resetDescription()
        weatherItems.forEach { it.highlighted = false }
        // update icons
        recyclerView.adapter?.notifyDataSetChanged()
        hasPendingSelection = false
        selectedIndex = -1
        // With nothing selected, Send cannot reach sendReport with -1.
        sendButton.isEnabled = false
    }

    private fun selectWeatherItem(item: WeatherTypeItem) {
        descriptionView?.setText(item.getLocalizedText())
        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        descriptionView?.setTypeface(null, Typeface.BOLD)
        val index = weatherItems.indexOf(item)
        // Compared before selectedIndex is overwritten. Reselecting the same index after a rebuild
        // gives false.
        hasPendingSelection = index != selectedIndex
        selectedIndex = index
        logTagged("ReportWeatherDialogFragment", "selectWeatherItem: $index")
        weatherItems.forEach {
            val selected = it == item
            it.highlighted = selected
            if (selected) sendButton.isEnabled = true
        }
        // update icons
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds a report from the chosen type, the keep interval, the current time and a position. It
     * also increments the stored report count before queuing the worker.
     */
    private fun sendReport() {
        Analytics.logEvent("ugc_weather_send", null)
        val selectedIndex = selectedIndex
        if (selectedIndex < 0) {
            throw IllegalStateException("Selection must me positive or 0")
        }
        logTagged("ReportWeatherDialogFragment", "onSend: $selectedIndex")
        val activity = requireActivity()
        val input = ReportData()
        val selectedItem = weatherItems[selectedIndex]
        val weatherId = selectedItem.id
        input.weatherId = weatherId
        input.keepWeatherMs = selectedIntervalMs
        UserWeatherOptions.reportCount++
        input.timeMs = TimeUtils.now()
        val locationManager = locationManager
        // When geo is active, the GPS locator's fix is used with no location id. Otherwise the
        // home location's server position and elevation are used, with NaN accuracy and the home
        // id.
        if (locationManager.isGeoActive()) {
            val locationInfo = locationManager.gpsLocator
            input.latitude = locationInfo.latitude
            input.longitude = locationInfo.longitude
            input.altitude = locationInfo.altitude
            input.accuracy = locationInfo.accuracy
            input.locationId = null
        } else {
            // home
            val locationId = locationManager.getHomeId()
            val locationInfo = LocationRepository.requireById(locationId)
            input.latitude = locationInfo.getServer().earthPosition.latitude
            input.longitude = locationInfo.getServer().earthPosition.longitude
            input.altitude = locationInfo.getServer().elevation
            input.accuracy = Float.NaN
            input.locationId = locationId
        }

        // These formatted values feed only the log line, not the queued data.
        val gmtString = TimeUtils.formatTimestamp(input.timeMs)
        val companion = LocationManager
        val latString = companion.formatCoordinate(input.latitude)
        val lonString = companion.formatCoordinate(input.longitude)
        val altitude = companion.formatCoordinate(input.altitude.toDouble())
        val report = "" +
                "\ngmt=" + gmtString +
                "\nlat=" + latString +
                "\nlon=" + lonString +
                "\naltitude=" + altitude +
                "\naccuracy=" + input.accuracy +
                "\nlocationId=" + input.locationId
        logTagged("ReportWeatherDialogFragment", report)
        ReportWeatherWorker.enqueue(activity, input)
        // Read by callers after dismissal to tell a sent report from a plain close.
        reportSent = true
    }

    /**
     * The chosen interval is written to UserWeatherOptions and shown at once. saveSelection uses
     * it the next time it runs.
     */
    private fun showIntervalDialog() {
        val builder = AlertDialog.Builder(this.activity)
        builder.setSingleChoiceItems(
            intervalLabels, selectedIntervalIndex
        ) { dialog, which ->
            selectedIntervalIndex = which
            UserWeatherOptions.keepWeatherMs = intervalMs[which]
            updateKeepWeatherSection()
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun updateKeepWeatherSection() {
        // Set again on each update because a rebuild replaces the section's views.
        rootView.findViewById<View>(R.id.keep_weather_section).setOnClickListener {
            showIntervalDialog()
        }
        rootView.findViewById<TextView>(R.id.keep_weather_label).text = translate("Keep the weather for")
        rootView.findViewById<TextView>(R.id.keep_weather_interval).text =
            intervalLabels[selectedIntervalIndex]
    }

    /**
     * Discards the old views and inflates the layout again. Send starts disabled, and
     * selectWeatherItem enables it again if a selection survives.
     */
    private fun rebuildContent() {
        val activity = requireActivity()
        this.orientation = activity.resources.configuration.orientation
        val rootView = this.rootView
        rootView.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        inflater.inflate(R.layout.report_weather_dialog, null, false).let { rootView.addView(it) }
        sendButton.isEnabled = false
        sendButton.text = translate("Send")
        sendButton.setOnClickListener {
            sendReport()
            dialog?.dismiss()
        }
        rootView.findViewById<TextView>(R.id.title).setText(translate("Help YoWindow."))
        resetDescription()
        // Portrait uses four columns. Landscape uses one column per item so all seven fit in one
        // row.
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
            recyclerView.setLayoutManager(layoutManager)
        } else {
            val layoutManager =
                StaggeredGridLayoutManager(weatherItems.size, StaggeredGridLayoutManager.VERTICAL)
            recyclerView.setLayoutManager(layoutManager)
        }
        recyclerView.adapter = WeatherTypeAdapter(weatherItems).apply {
            onItemClickListener = Callback1(::onWeatherItemClick)
        }
        if (selectedIndex != -1) {
            selectWeatherItem(weatherItems[selectedIndex])
        }
        // Restores the saved interval. A value not in intervalMs, such as 7200000, falls back to
        // index 0, which is 15 minutes.
        val index = intervalMs.indexOf(UserWeatherOptions.keepWeatherMs)
        selectedIntervalIndex = if (index != -1) index else 0
        updateKeepWeatherSection()
    }

    /**
     * Does nothing without a selection. The expiration age and id are written before
     * notifyChanged, so listeners see both.
     */
    private fun saveSelection() {
        if (selectedIndex == -1) return
        val weatherManager = WeatherManager.userWeather
        val selectedItem = weatherItems[selectedIndex]
        val keepWeatherIntervalMs = selectedIntervalMs
        weatherManager.setExpirationAgeMs(keepWeatherIntervalMs)
        weatherManager.setWeatherId(selectedItem.id)
        weatherManager.notifyChanged()
    }
}
