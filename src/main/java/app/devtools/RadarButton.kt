/*
 * A round HUD button that opens the radar screen and switches its icon between a map and a radar
 * picture for the selected location. On stage entry a Clock-thread task subscribes to location and
 * remote-config changes, then computes the icon and whether the button is enabled. Each result is
 * computed on the Clock thread and applied on the button's own thread after a disposal check.
 * Clicks also move to the Clock thread before logging the event, storing the startup action and
 * navigating.
 */
package app.devtools

import analytics.Analytics
import app.dpi.LandscapeStage
import app.location.GeoUtil
import app.location.LocationRepository
import app.store.CoreModel
import app.util.Clock
import rs.core.event.BaseEvent
import rs.core.event.ChangeListener
import app.ui.control.RsButton
import rs.lib.mp.pixi.TextureSprite
import theme.attributes.HostView
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import rs.core.event.SignalListener

class RadarButton(private val view: HostView) : RsButton() {
    private var radarEnabled = false
    /**
     * Both sprites are loaded once, and applyIcon only swaps between them.
     */
    private val mapIcon: TextureSprite = LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("ic_map_white_24dp")
    private val radarIcon: TextureSprite = LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("ic_radar_white_24dp")

    init {
        isInteractive = true
        inputEnabled = true
        setPressArea(view.getUi().getButtonPressArea())
        setSkin(mapIcon)
    }

    /**
     * Remote-config changes recompute only the icon; the visibility flag is computed once per
     * stage entry.
     */
    private val remoteConfigListener = SignalListener { refreshIconLater() }

    private val locationListener = object : ChangeListener<BaseEvent> {
        override fun onEvent(value: BaseEvent) {
            updateIcon()
        }
    }

    override fun onClick() {
        Clock.threadController.post { onRadarClick() }
    }

    private fun onRadarClick() {
        Analytics.logEvent("radar_button_action", null)
        AppOptions.setStartupAction("radarButton")
        view.getNavigator().openRadar()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.threadController.post { onStageAddedAction() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.threadController.post { onStageRemovedAction() }
    }

    private fun onStageAddedAction() {
        // The button may be disposed before this posted task runs, and then nothing is subscribed.
        if (isDisposed) return

        YoModel.locationManager.changeSignal.add(locationListener)
        YoModel.remoteConfig.onChange.add(remoteConfigListener)
        updateIcon()
        updateRadarState()
    }

    private fun onStageRemovedAction() {
        YoModel.locationManager.changeSignal.remove(locationListener)
        YoModel.remoteConfig.onChange.remove(remoteConfigListener)
    }

    private fun updateIcon() {
        Clock.threadController.checkThread()

        val locationManager = YoModel.locationManager
        // checkNotNull throws if the selected id resolves to null; a resolved id with no stored
        // location just gives the map icon.
        val id = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        val c = LocationRepository.findById(id)
        val useRadar = c?.let { it.hasRadar() || GeoUtil.isInRadarRegion(it.dataSource) } ?: false

        threadController.post { applyIcon(useRadar) }
    }

    private fun applyIcon(useRadar: Boolean) {
        if (isDisposed) return
        setSkin(if (useRadar) radarIcon else mapIcon)
    }

    private fun updateRadarState() {
        Clock.threadController.checkThread()
        val remoteConfig = YoModel.remoteConfig
        // Modes 3 and 2 always hide the button; otherwise the isNotAmazonRestricted check and both
        // remote flags must all pass.
        radarEnabled = view.mode != 3 &&
                view.mode != 2 &&
                CoreModel.isNotAmazonRestricted() &&
                remoteConfig.getBoolean("foreca_radar_enabled") &&
                remoteConfig.getBoolean("show_radar_button")

        threadController.post { applyRadarVisibility() }
    }

    private fun applyRadarVisibility() {
        if (isDisposed) return
        isVisible = radarEnabled
    }

    private fun refreshIconLater() {
        updateIcon()
    }

    /**
     * The getter maps a null name to an empty string, and the name starts as round-button.
     */
    private var buttonName: String? = "round-button"

    override val skinName: String
        get() = buttonName ?: ""

    override fun setSkinName(s: String) {
        buttonName = s
    }
}
