/*
 * Tooltip guide anchored at the overlay's radar button, worded "Radar" or "Map" for the selected
 * location, followed by a line about rain and clouds. canShow decides whether the guide may run.
 * onBeforeFinish adds each shown run to the stored radar guide count, which canShow passes to
 * GuideGate.
 */
package tutorial

import app.store.CoreModel
import app.util.GuideGate
import app.ui.control.RsButton
import i18n.Localizer
import app.location.LocationRepository as LocationInfoRegistry
import app.location.GeoUtil
import app.location.LocationSelector as LocationWatcher
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class RadarButtonGuide(host: GuideController) : AnchoredTooltipTask(host) {
    init {
        analyticsEvent = "radar_button_guide_launch"
        hint = "radarButton"
        val locationManager = YoModel.locationManager
        val locationId = locationManager.resolveId(locationManager.selectedId)
        // If the selected location id cannot be resolved, construction throws.
        if (locationId == null) {
            throw IllegalStateException("Required value was null.")
        }
        val info = LocationInfoRegistry.requireById(locationId)
        // Radar wording is used when the location has radar or its data source lies in a radar
        // region; otherwise the text says Map.
        val showRadar = info.hasRadar() || GeoUtil.isInRadarRegion(info.dataSource)
        val mapLabel = Localizer.translate("Map")
        text = (if (showRadar) Localizer.translate("Radar") else mapLabel) + "\n" + Localizer.translate("See where rain and clouds are moving.")
    }

    override fun anchorButton(): RsButton {
        return getOverlay().radarButton
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        if (shown) {
            AppOptions.setRadarGuideCount(AppOptions.getRadarGuideCount() + 1)
        }
    }

    companion object {
        fun canShow(): Boolean {
            // Checks run in order: store restriction and remote flag, either feature key already
            // seen, the show_radar_button flag, the forecast, then the gate.
            if (!(CoreModel.isNotAmazonRestricted() && YoModel.remoteConfig.getBoolean("foreca_radar_enabled"))) {
                return false
            }
            if (AppOptions.isFeatureSeen("radarButton")) {
                return false
            }
            if (AppOptions.isFeatureSeen("radar")) {
                return false
            }
            val model = YoModel
            if (!model.remoteConfig.getBoolean("show_radar_button")) {
                return false
            }
            // A temporary watcher selects the current location only to read its forecast, and it
            // is disposed before any return.
            val watcher = LocationWatcher(model.locationManager, "checkForecastForRadarGuide")
            watcher.selectLocation(model.locationManager.selectedId) {}
            val hasPrecipitation = watcher.forecastState.forecast.hasExpiredInterval()
            watcher.dispose()
            if (!hasPrecipitation) {
                return false
            }
            // When the gate is not due, the count still rises by one, so a later check sees a
            // higher count.
            return if (GuideGate.isDue(AppOptions.getRadarGuideCount())) {
                true
            } else {
                AppOptions.setRadarGuideCount(AppOptions.getRadarGuideCount() + 1)
                false
            }
        }
    }
}
