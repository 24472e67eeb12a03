/*
 * Tracks whether isSeasonValid(1) and the context's playing state both hold, and calls onActivate
 * or onDeactivate only when that flag flips. Detaching while active deactivates first; both hooks
 * are empty here.
 */
package scenery.parts

import app.landscape4.BaseScreen
import app.thunder.ContextDelta

class VisibilityPart : BaseScreen() {
    private var active = false

    override fun onAttach() {
        refreshActive()
    }

    override fun onDetached() {
        if (active) {
            active = false
            onDeactivate()
        }
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.fullUpdate || delta.weatherUpdate) {
            refreshActive()
        }
    }

    private fun refreshActive() {
        val shouldBeActive = context.momentWeather.isSeasonValid(1) && context.isPlaying()
        // An unchanged state returns early, so each hook fires once per transition.
        if (active == shouldBeActive) return
        active = shouldBeActive
        if (shouldBeActive) {
            onActivate()
        } else {
            onDeactivate()
        }
    }

    private fun onActivate() {
    }

    override fun onDeactivate() {
    }
}
