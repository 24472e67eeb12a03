/*
 * Builds and owns one location selector, a change set over that selector and a moment controller
 * over the change set's moment. At construction it wires in the debug season and debug weather and
 * enables updates. dispose() tears the three down in the reverse order of their creation.
 */
package app.task2

import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.util.AdsState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.moment.MomentController

/**
 * Keeps all the moment objects, models together.
 */
class MomentSession(clientItem: String) {
    val session: ModelChangeSet
    val momentController: MomentController
    var model: LocationSelector = LocationSelector(YoModel.locationManager, clientItem)
        private set

    init {
        session = ModelChangeSet(model, "main moment model")
        momentController = MomentController(session.moment)
        session.seasonController.setDebugSeasonId(YoModel.debugSeasonId)
        session.weatherController.setDebugWeather(YoModel.debugWeather)
        setAutoUpdate(true)
        session.controller.setEnabled(true)
    }

    fun getSelector(): LocationSelector = model

    fun getMomentModel(): ModelChangeSet = session

    fun dispose() {
        momentController.dispose()
        session.dispose()
        model.dispose()
    }

    fun setAutoUpdate(autoUpdate: Boolean) {
        var d = autoUpdate
        // Consent forces updates off whatever the argument is, so setAutoUpdate(true) with consent
        // given still disables both current and forecast.
        if (AdsState.consentGiven) {
            d = false
        }
        model.computeController.current.setEnabled(d)
        model.computeController.forecast.setActive(d)
    }
}
