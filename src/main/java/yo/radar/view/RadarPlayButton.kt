package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import rs.core.event.EventDispatcher2

/**
 * The radar's play button: in the play state a click asks to play and turns it into a pause
 * button; in the pause state a click asks to pause and turns it back. Disabled, it takes no click.
 */
class RadarPlayButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    enum class ActionState {
        ACTION_PLAY,
        ACTION_PAUSE
    }

    @JvmField val playSignal = EventDispatcher2()
    @JvmField val pauseSignal = EventDispatcher2()

    var actionState = ActionState.ACTION_PLAY
        private set

    init {
        setActionState(ActionState.ACTION_PLAY)
        setOnClickListener { onClick() }
    }

    private fun onClick() {
        if (actionState == ActionState.ACTION_PLAY) {
            setActionState(ActionState.ACTION_PAUSE)
            playSignal.dispatch()
        } else {
            setActionState(ActionState.ACTION_PLAY)
            pauseSignal.dispatch()
        }
    }

    fun setActionState(state: ActionState) {
        actionState = state
        text = if (state == ActionState.ACTION_PLAY) "Play" else "Pause"
    }

    fun enable() {
        isEnabled = true
    }

    fun disable() {
        isEnabled = false
    }
}
