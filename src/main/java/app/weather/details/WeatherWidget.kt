package app.weather.details

import app.weather.cards.InspectorPart
import app.weather.cards.MomentInspector

/** The host the widgets are built for: the inspector they are attached to. */
typealias AppModel = MomentInspector

/**
 * Base of the detail widgets: an inspector part in the widgets' form (onActivate on attach,
 * onDeactivate on detach, onUpdateStyle on a colour change, onUpdate on each refresh).
 */
abstract class WeatherWidget : InspectorPart() {
    abstract fun onActivate()
    abstract fun onDeactivate()
    abstract fun onUpdate()
    open fun onUpdateStyle() {}

    override fun onAttach() = onActivate()
    override fun onDetach() = onDeactivate()
    override fun update() = onUpdate()
    override fun onColorsChanged() = onUpdateStyle()
}
