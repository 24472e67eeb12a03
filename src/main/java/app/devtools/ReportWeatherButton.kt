/*
 * A round HUD button that opens the weather report screen. It is shown only for the home location,
 * in a mode other than 2 or 3, with the report feature flag on, and on tablets only in portrait.
 * Availability is computed on the Clock thread at stage entry and on every location or options
 * change, then applied on the button's own thread. Orientation changes recheck visibility directly
 * on the stage. reportAvailable holds the computed value and reportEnabled the value applied after
 * the disposal check.
 */
package app.devtools

import analytics.Analytics
import app.dpi.LandscapeStage
import config.FeatureFlags
import app.util.Clock
import rs.core.event.BaseEvent
import rs.core.event.ChangeListener
import app.ui.control.RsButton
import theme.attributes.HostView
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class ReportWeatherButton(private val view: HostView) : RsButton() {
    private var reportEnabled = false
    private var reportAvailable = false

    init {
        inputEnabled = true
        setSkin(LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("report_weather"))
        setPressArea(view.getUi().getButtonPressArea())
    }

    private val locationListener = object : ChangeListener<BaseEvent> {
        override fun onEvent(value: BaseEvent) {
            refreshState()
        }
    }

    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshState()
        }
    }

    override fun onClick() {
        Clock.threadController.post { onReportClick() }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.threadController.post { onStageAddedAction() }
        // The orientation listener is added and removed synchronously, unlike the model listeners,
        // which go through the Clock thread.
        requireStage().orientationChanged.add(::onOrientationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().orientationChanged.removeListener(::onOrientationChange)
        Clock.threadController.post { onStageRemovedAction() }
    }

    private fun onReportClick() {
        Analytics.logEvent("ugc_weather_button_action", null)
        AppOptions.setStartupAction("reportWeatherButton")
        view.getNavigator().openReportWeather()
    }

    private fun onStageAddedAction() {
        if (isDisposed) return

        // Computed once before subscribing, so the button has a state even if no change ever
        // fires.
        updateAvailability()
        YoModel.locationManager.changeSignal.add(locationListener)
        YoModel.options.onChange.add(optionsListener)
    }

    private fun onStageRemovedAction() {
        YoModel.locationManager.changeSignal.remove(locationListener)
        YoModel.options.onChange.remove(optionsListener)
    }

    private fun refreshState() {
        updateAvailability()
    }

    private fun updateAvailability() {
        Clock.threadController.checkThread()
        // Only the literal id "#home" counts, so any other selected location makes the button
        // unavailable.
        val homeSelected = YoModel.locationManager.selectedId == "#home"
        val enableUgc = FeatureFlags.isWeatherReportEnabled()
        reportAvailable = view.mode != 3 &&
                view.mode != 2 &&
                enableUgc &&
                homeSelected

        threadController.post { applyAvailability() }
    }

    private fun applyAvailability() {
        if (isDisposed) return

        reportEnabled = reportAvailable
        updateVisibility()
    }

    private fun onOrientationChange(value: Any?) {
        updateVisibility()
    }

    private fun updateVisibility() {
        val isTablet = FeatureFlags.isTablet
        // Phones show the button whenever it is enabled, but tablets also need portrait; for
        // example, a tablet in landscape gives true && (false || false), so the button is hidden.
        isVisible = reportEnabled && (!isTablet || requireStage().isPortrait)
    }

    private var buttonName: String? = "round-button"

    override val skinName: String
        get() = buttonName ?: ""

    override fun setSkinName(s: String) {
        buttonName = s
    }
}
