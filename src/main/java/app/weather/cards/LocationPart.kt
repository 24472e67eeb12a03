/*
 * Shows the name of the selected location's parent in one text label and keeps it current.
 * onAttach subscribes to the location manager's change signal and onDetach unsubscribes it again.
 * Each change is deferred onto the inspector's thread controller, which schedules an inspector
 * update and then refreshes the label. The label is built lazily, so it reads inspector.fontStyle
 * only after attach has set the inspector.
 */
package app.weather.cards

import text.LabelFactory
import text.TextField
import app.location.LocationRepository
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject

class LocationPart : InspectorPart() {
    private val textField: TextField by lazy { createText() }

    private val listener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The refresh is posted rather than run inside the event callback, so it happens
            // through the inspector's thread controller.
            inspector.threadController.post {
                inspector.scheduleUpdate()
                update()
            }
        }
    }

    override fun onAttach() {
        inspector.momentModel.location.locationManager.changeSignal.add(listener)
    }

    override fun onDetach() {
        inspector.momentModel.location.locationManager.changeSignal.remove(listener)
    }

    override fun getView(): DisplayObject {
        return textField
    }

    override fun onColorsChanged() {
        applyColors()
    }

    override fun update() {
        val locationManager = inspector.momentModel.location.locationManager
        val locationId = locationManager.resolveId(locationManager.selectedId)
        val info = LocationRepository.findById(locationId)
        // A selected id with no repository entry is treated as a hard error, so update() throws
        // instead of leaving stale text.
        if (info == null) {
            throw RuntimeException("info missing for locationId=${locationId}")
        }
        val title = info.getParentName()
        textField.setText(title)
        applyColors()
    }

    private fun applyColors() {
        textField.multColor = inspector.multColor
        textField.alpha = inspector.alpha
    }

    private fun createText(): TextField {
        val tf = LabelFactory.createLabel(inspector.fontStyle)
        tf.align = 0
        return tf
    }
}
