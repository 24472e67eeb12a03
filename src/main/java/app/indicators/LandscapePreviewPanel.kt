/*
 * Shows a preview bar, a title and Select and Cancel buttons, visible only while the HUD's preview
 * state is active. Select stores the previewed landscape id for the current location if it differs
 * from the stored one; Cancel resolves the location's stored landscape and selects it again. Both
 * post their work to Clock's thread controller, then post back to the screen's or the panel's own
 * thread controller to end preview mode and update visibility. Visibility is also recomputed on
 * every landscape change of the nest.
 */
package app.indicators

import app.ui.control.RsButton
import app.devtools.LandscapeHud
import app.landscape4.LandscapeChangeEvent
import app.geometry3.HorizontalLayout
import app.geometry3.RectTransform as Layout
import app.geometry3.LayoutConfig
import i18n.Localizer
import app.location.LocationRepository
import app.location.LocationSelector
import app.location.LocationManager2
import rs.core.event.ChangeListener
import rs.lib.mp.ui.LayoutContainer
import app.util.Clock
import yo.lib.mp.model.YoModel

class LandscapePreviewPanel(private val screen: LandscapeHud) : LayoutContainer(buildLayout(screen)) {
    /**
     * The landscape and location ids are read when the button is clicked, then the update is
     * posted rather than run inside the click handler.
     */
    private val selectListener = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            val landscapeId = screen.landscape.requireInfo().id
            val selector = screen.getAppModel().getLocation().getSelector()
            val locationId = selector.getId() ?: error("Required value was null.")
            Clock.threadController().post { onSelectLandscape(selector, locationId, landscapeId) }
        }
    }
    /**
     * The location manager and the location id are captured at click time for the posted cancel
     * work.
     */
    private val cancelListener = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            val locationManager = screen.getLocationManager()
            val locationId = screen.getAppModel().getLocation().getSelector().getId() ?: error("Required value was null.")
            Clock.threadController().post { onSelectLandscapeAsync(locationId, locationManager) }
        }
    }
    private val screenListener: (LandscapeChangeEvent) -> Unit = { updateVisibility() }

    init {
        val textButton = RsButton()
        // A non-interactive button used only as the title label.
        textButton.isInteractive = false
        textButton.initialize()
        textButton.setLabelText(Localizer.translate("Landscape") + " - " + Localizer.translate("Preview"))
        textButton.refresh()
        this.addChild(textButton)
        val scale = screen.requireStage().buffers.scale
        val rowLayout = HorizontalLayout()
        rowLayout.setGap(20 * scale)
        rowLayout.setAlign(2)
        val rowContainer = LayoutContainer(rowLayout)
        this.addChild(rowContainer)
        run {
            val textButton = RsButton()
            textButton.initialize()
            textButton.setLabelText(Localizer.translate("Select"))
            rowContainer.addChild(textButton)
            val clicked = textButton.clicked
            clicked.addListener(this.selectListener)
        }

        run {
            val textButton = RsButton()
            textButton.initialize()
            textButton.setLabelText(Localizer.translate("Cancel"))
            rowContainer.addChild(textButton)
            val clicked = textButton.clicked
            clicked.addListener(this.cancelListener)
        }
        rowContainer.refresh()
        // Added here and removed in doDispose, not on stage removal, so the panel follows
        // landscape changes for as long as it exists.
        screen.landscapeNest.changed.add(this.screenListener)
    }

    /**
     * Each posted step first checks isDisposed, because the panel may be disposed between posting
     * and running.
     */
    private fun onSelectLandscape(selector: LocationSelector, locationId: String, landscapeId: String) {
        if (isDisposed) return
        val locationManager = selector.getManager()
        val editor = LocationRepository.edit(locationManager.getInfo(locationId))
        // Writes only when the stored id differs; selecting the landscape already stored still
        // ends preview mode through finishSelect.
        if (YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId) != landscapeId) {
            editor.setLandscapeId(landscapeId)
            editor.apply()
            // The manager is invalidated before apply, after the location editor has applied the
            // new landscape id.
            locationManager.invalidate()
            locationManager.apply()
        }
        screen.threadController.post { finishSelect() }
    }

    private fun finishSelect() {
        if (isDisposed) return
        screen.getPreviewState().isActive = false
        updateVisibility()
    }

    /**
     * Resolves the landscape stored for the location, then posts applyLandscape to the panel's own
     * thread controller to select that landscape again.
     */
    private fun onSelectLandscapeAsync(locationId: String, locationManager: LocationManager2) {
        if (isDisposed) return
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        threadController.post { applyLandscape(locationManager, landscapeId) }
    }

    private fun applyLandscape(locationManager: LocationManager2, landscapeId: String) {
        if (isDisposed) return
        locationManager.selectLandscape(landscapeId, false)
        screen.getPreviewState().isActive = false
        updateVisibility()
    }

    /**
     * Visibility comes only from the preview state; the layout is updated before the refresh.
     */
    private fun updateVisibility() {
        this.isVisible = screen.getPreviewState().isActive
        this.updateLayout()
        this.refresh()
    }

    override fun doDispose() {
        screen.landscapeNest.changed.remove(screenListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
    }

    companion object {
        /**
         * In the companion so it can build the layout for the superclass constructor; the gap is
         * 20 scaled units, e.g. 40 at scale 2.
         */
        private fun buildLayout(screen: LandscapeHud): Layout {
            val scale = screen.requireStage().buffers.scale
            val layoutConfig = LayoutConfig()
            layoutConfig.setGap(20 * scale)
            layoutConfig.setAlign(5)

            return layoutConfig
        }
    }
}
