/*
 * Subscribes to the landscape context's change events only while the box is active and hands each
 * DeltaEvent to the subclass's onLandscapeEvent. It also exposes the context's sound manager.
 */
package app.landscape4

import app.sound.SoundManager
import app.thunder.LandscapeContext
import app.track.UiBox
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent

abstract class ContextBoundController(protected val landscapeContext: LandscapeContext) : UiBox() {
    private val eventListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onLandscapeEvent(value)
        }
    }

    override fun setActive(value: Boolean) {
        // Repeating the current state returns early, so the listener is never added twice or
        // removed when it was never added.
        if (isActive() == value) return
        super.setActive(value)
        if (value) {
            landscapeContext.onChange.addListener(eventListener)
        } else {
            landscapeContext.onChange.removeListener(eventListener)
        }
    }

    val landscapeView: SoundManager
        get() = landscapeContext.soundManager

    protected abstract fun onLandscapeEvent(event: DeltaEvent)
}
