/*
 * A HUD button that shows the current weather alert report for the selected location, takes its
 * icon and background from the severity, and opens either one alert or the list on click. The
 * alert level is read on the Clock thread and applied on the button's thread, and a change of
 * level redraws the view and asks the screen to lay out again. Stage entry subscribes to the
 * options, the alert storage and the forecast's alert-report signal on the Clock thread, and to
 * the current location model directly. updateView derives visibility from the platform, report
 * presence, source rules, forced hiding and the enabled flag.
 */
package app.devtools

import alerts.WeatherAlert as AlertItem
import alerts.AlertReport as AuthorItemSource
import analytics.Analytics
import report.ErrorReporter
import app.dpi.LandscapeStage
import i18n.Localizer
import app.location.LocationSelector
import app.store.CoreModel
import app.util.Clock
import app.weather2.ForecastState
import app.weather2.PrimaryProvider
import app.weather3.WeatherManager
import app.weather3.WeatherRules
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.control.RsButton
import rs.lib.mp.pixi.CircleObject
import rs.lib.mp.pixi.TextureSprite
import theme.attributes.HostView
import yo.lib.mp.model.YoModel
import rs.core.event.SignalListener

class WarningButton(private val view: HostView) : RsButton() {
    /**
     * When set, a level still at "unknown" keeps the button hidden; setForceHidden only stores the
     * flag, so it takes effect at the next updateView.
     */
    private var hideUnknown = false
    /**
     * When set, the highlight's normal alpha is forced to 0 instead of being read from the
     * backgroundAlpha key.
     */
    private var useAlternateBackground = false
    private var enabled = true
    /**
     * Badge circle that onRedraw places in the top-right corner; its radius is 4 times the density
     * and its visibility follows isMinorAlert.
     */
    private val backgroundShape: CircleObject = CircleObject().apply {
        color = 0xffffff
        alpha = 0.5f
    }
    /**
     * Ring one density unit larger than the badge and added before it; shown only for severe
     * levels that are not extreme.
     */
    private val highlightShape: CircleObject = CircleObject().apply {
        color = 0xffffff
        alpha = 0.8f
    }

    /**
     * Replaceable click action: the onClick override logs an event, then calls whatever is stored
     * here.
     */
    var onClick: (() -> Unit) = { performAlertAction() }

    /**
     * Starts as "unknown", so the first report with a known severity counts as a change in
     * applyAlertLevel.
     */
    private var alertLevel: String = "unknown"

    init {
        val uiDpi = view.stage.buffers.density
        this.name = "warningButton"
        isInteractive = true
        inputEnabled = true
        setLayoutLocked(true)
        setSkin(LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("info_outline"))
        setPressArea(view.getUi().getButtonPressArea())
        highlightShape.radius = 5 * uiDpi
        addChild(highlightShape)
        backgroundShape.radius = 4 * uiDpi
        addChild(backgroundShape)
    }

    private fun performAlertAction() {
        // The id is captured at the click, so the alert opens for the location that was selected
        // when the button was pressed.
        val selectedId = getModel().requireSelectedId()
        Clock.threadController.post { runAlertAction(selectedId) }
    }

    private fun runAlertAction(selectedId: String) {
        // The report may have gone between click and execution; then nothing opens.
        val alert = getCurrentAlert() ?: return
        Analytics.logEvent("alert_button_action", null)
        // Exactly one item opens that alert by its id; zero or several items open the list for the
        // location.
        if (alert.getItems().size == 1) {
            // single item
            val item = alert.getItems()[0] as AlertItem
            view.getNavigator().openAlert(selectedId, item.getId())
        } else {
            // several items
            view.getNavigator().openAlerts(selectedId)
        }
    }

    private val alertListener: (Event?) -> Unit = { onAlertEvent(it) }

    private fun subscribeAll(u: ForecastState) {
        if (isDisposed) return
        YoModel.options.onChange.add(optionsListener)
        WeatherManager.alertStorage.changeEvent.add(localeListener)
        u.onAlertReportChange.add(alertsListener)
        // Reads the level right after subscribing, so a report that existed before the
        // subscription still shows.
        refreshAlert()
    }

    private fun unsubscribeAll(u: ForecastState) {
        YoModel.options.onChange.remove(optionsListener)
        WeatherManager.alertStorage.changeEvent.remove(localeListener)
        u.onAlertReportChange.removeListener(alertsListener)
    }

    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // only checks disposal on the button's thread
            threadController.post { if (isDisposed) return@post }
        }
    }

    private val alertsListener: (AuthorItemSource?) -> Unit = { onAlertUpdated(it) }

    private val localeListener = SignalListener { refreshAlertLevel() }

    private val locationModel: PrimaryProvider
        get() = getModel().forecastState.current

    fun getModel(): LocationSelector {
        return view.momentSession.model
    }

    fun getCurrentAlert(): AuthorItemSource? {
        return getModel().forecastState.alertReport
    }

    fun isMinorAlert(): Boolean {
        // True when the level compares above "minor" under WeatherRules' ordering; this drives the
        // badge.
        return WeatherRules.compareSeverities(alertLevel, "minor") > 0
    }

    private fun refreshAlert() {
        val result: String = getCurrentAlert()?.getSeverity() ?: "unknown"
        threadController.post { applyAlertLevel(result) }
    }

    private fun applyAlertLevel(result: String) {
        if (isDisposed) return
        // The same level causes no redraw and no relayout.
        if (alertLevel == result) return
        alertLevel = result
        updateView()
        // The screen's layout enables the button by the level (setEnabledState): it lays out again now, not at the next
        // press of a HUD button, whose row the shown button would move from under the finger.
        view.screen.scheduleValidation()
    }

    private fun refreshAlertLevel() {
        refreshAlert()
    }

    private fun refreshAlertLater() {
        refreshAlert()
    }

    private fun onAlertEvent(e: Event?) {
        Clock.threadController.post { refreshAlertLater() }
        // The view is redrawn at once with the current report, while the level is re-read on the
        // Clock thread and applied later.
        updateView()
    }

    private fun onAlertUpdated(d: AuthorItemSource?) {
        refreshAlert()
    }

    /**
     * Enables or disables the widget.
     */
    fun setEnabledState(value: Boolean) {
        // Repeated calls with the same value skip the redraw.
        if (enabled == value) return
        enabled = value
        updateView()
    }

    fun setForceHidden(value: Boolean) {
        hideUnknown = value
    }

    fun setUseAlternateBackground(value: Boolean) {
        useAlternateBackground = value
    }

    private fun updateView() {
        val c = getModel().requireCurrentInfo()

        val d = getCurrentAlert()
        val source = d?.getSource()?.source
        // gidromet alerts are hidden under these conditions
        val hideUkrainianAlerts = source == "gidromet" && (!c.isUkraine() && !Localizer.isUkrainianLocale() || Localizer.getLanguage() == "uk")
        val report = getCurrentAlert()
        // Visibility narrows in steps: platform and report presence here, then the forced hiding
        // of "unknown", then the enabled flag.
        isVisible = CoreModel.isNotIos() && report != null && !hideUkrainianAlerts
        if (hideUnknown) {
            isVisible = isVisible && alertLevel != "unknown"
        }
        // take `enabled` state into account
        isVisible = isVisible && enabled
        // An empty item list leaves the previous skin and shapes in place even while the button is
        // visible.
        if (isVisible && report != null && report.getItems().isNotEmpty()) {
            val iconInfo: String? = WeatherRules.alertIcon(report.getSeverity())
            var v: TextureSprite? = if (iconInfo != null) LandscapeStage.getInstance().requireRoot.getBitmap(iconInfo) else null
            // A missing icon is reported with its id and the item count, then replaced by the info
            // outline so that the button still draws.
            if (v == null) {
                ErrorReporter.setString("iconId", iconInfo)
                ErrorReporter.put("alertReport.size", report.getItems().size)
                ErrorReporter.logException(IllegalStateException("icon missing"))
                v = LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("info_outline")
            }
            setSkin(v)
            val highlight = getDefaultSkin() as AlphaSkin

            // With an icon, start from the minor-alert look: a white half-transparent badge, no
            // ring, and the color taken from backgroundColor.
            if (iconInfo != null) {
                backgroundShape.isVisible = isMinorAlert()
                backgroundShape.alpha = 0.5f
                backgroundShape.color = 0xffffff
                highlightShape.isVisible = false

                highlight.setNormalColorKey("backgroundColor")
                if (useAlternateBackground) {
                    highlight.setNormalAlphaKey(null)
                    highlight.setNormalAlphaOverride(0f)
                } else {
                    highlight.setNormalAlphaKey("backgroundAlpha")
                }

                // An extreme level drops the badge and tints the whole button a fixed red; other
                // severe levels turn the badge red and show the ring.
                if (alertLevel != "unknown" && WeatherRules.isSevere(alertLevel)) {
                    if (alertLevel == "extreme") {
                        backgroundShape.isVisible = false
                        highlight.setNormalColorKey(null)
                        highlight.setNormalAlphaKey("backgroundAlpha")
                        highlight.setNormalColorOverride(0xaf1900)
                        highlight.setNormalAlphaOverride(Float.NaN)
                    }
                    else {
                        backgroundShape.color = 0xaf1900
                        highlightShape.isVisible = true
                    }
                }
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The forecast state is captured here, so the posted subscribe task uses this same object.
        val o = getModel().forecastState
        Clock.threadController.post { subscribeAll(o) }
        // The location listener is added synchronously and updateView runs at once, before the
        // posted subscriptions.
        locationModel.onChange.add(alertListener)
        updateView()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val o = getModel().forecastState
        Clock.threadController.post { unsubscribeAll(o) }
        locationModel.onChange.removeListener(alertListener)
    }

    override fun onClick() {
        Analytics.logEvent("landscape_button_action", null)
        onClick.invoke()
    }

    override fun onRedraw() {
        super.onRedraw()
        val e = backgroundShape
        // Shapes are placed only while the badge is visible, and the ring follows the badge's
        // position.
        if (!e.isVisible) return

        // The badge centre sits one radius in from the right edge and one radius down from the
        // top; for example, width 48 and radius 8 give (40, 8).
        e.x = width - backgroundShape.radius
        e.y = backgroundShape.radius

        val e1 = highlightShape
        if (e1.isVisible) {
            e1.x = e.x
            e1.y = e.y
        }
    }

    private var buttonName: String? = "round-button"

    override val skinName: String
        get() = buttonName ?: ""

    override fun setSkinName(name: String) {
        buttonName = name
    }
}
