package app.devtools

import app.indicators.TimeIndicator

/**
 * Owns the screen's time indicator: the clock of the moment that the screen's landscape shows.
 */
class TimeIndicatorController(screen: AbstractLandscapeScreen) {
    val timeIndicator = TimeIndicator(screen.landscapeNest.context.moment)

    /** Lays the indicator out again, as the screen's layout level changed. */
    fun update() {
        timeIndicator.scheduleUpdate()
    }

    fun dispose() {
        timeIndicator.dispose()
    }
}
