package app.devtools

import app.time.TimeModel
import app.weather4.ForecastPanel
import rs.core.event.ChangeListener
import theme.attributes.HostView
import yo.lib.mp.model.YoModel
import rs.core.event.SignalListener

class ForecastPanelController(private val rootView: HostView) {

    lateinit var view: ForecastPanel
        private set
    /**
     * Guards against an echo loop. While it is true, changes to the panel's time model came from
     * the session and must not be pushed back. It starts true so the assign in initView is not
     * treated as a user change.
     */
    private var usForecastModelUpdates = true

    private val onChangeListener = object : ChangeListener<TimeModel> {
        override fun onEvent(value: TimeModel) {
            // Raised before the assign so that limitListener ignores the change event this assign
            // fires on the panel's model.
            usForecastModelUpdates = true
            val timeModel = rootView.momentSession.session.moment
            view.timeModel.assign(timeModel)
            usForecastModelUpdates = false
        }
    }

    private val limitListener = object : ChangeListener<TimeModel> {
        override fun onEvent(value: TimeModel) {
            // Only changes that start in the panel pass this check. The time controller hears of
            // the manual change before the session time model is overwritten.
            if (usForecastModelUpdates) return
            rootView.momentSession.session.timeController.onManualChange()
            rootView.momentSession.session.moment.assign(view.timeModel)
        }
    }

    private val licenseChangeHandler = SignalListener { handleLicenseChange() }

    private fun initView(): ForecastPanel {
        val scale = rootView.stage.buffers.scale
        val session = rootView.momentSession

        session.session.moment.onChange.add(onChangeListener)
        view = ForecastPanel(session.session)
        view.autoScrollEnabled = true
        view.timeModel.onChange.add(limitListener)
        view.timeModel.assign(session.session.moment)
        view.padding = (20 * scale).toInt()
        usForecastModelUpdates = false
        updateLimitedDaysCount()
        YoModel.licenseManager.onChange.add(licenseChangeHandler)
        return view
    }

    private fun handleLicenseChange() {
        if (rootView.isDisposing) return
        // License events are ignored once the root view is disposing. Otherwise the update runs
        // later on the stage's thread controller.
        rootView.stage.threadController.post { updateLimitDaysFromTask() }
    }

    private fun updateLimitDaysFromTask() {
        updateLimitedDaysCount()
    }

    private fun updateLimitedDaysCount() {
        // A free license focuses the panel at limitedDaysCount. Any other license uses -1.
        view.focusIndex = when {
            YoModel.licenseManager.isFree -> YoModel.licenseManager.limitedDaysCount
            else -> -1
        }
    }

    fun dispose() {
        // When ensureView was never called, nothing was subscribed, so there is nothing to
        // release.
        if (!this::view.isInitialized) return
        YoModel.licenseManager.onChange.remove(licenseChangeHandler)
        rootView.momentSession.session.moment.onChange.remove(onChangeListener)
        view.timeModel.onChange.remove(limitListener)
        view.dispose()
    }

    /** The panel that holds the day tiles: the view itself. */
    fun itemsPanel(): ForecastPanel = ensureView()

    /**
     * The view is built only once, so repeated calls never add the listeners a second time.
     */
    fun ensureView(): ForecastPanel {
        if (!this::view.isInitialized) {
            view = initView()
        }
        return view
    }
}
