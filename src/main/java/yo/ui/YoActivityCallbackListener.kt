package yo.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import rs.core.event.EventDispatcher

/**
 * Watches an activity's lifecycle and dispatches [onStartSignal] each time the activity starts
 * while its host is ready. A host that gets ready while the activity is already started
 * dispatches at once.
 */
class YoActivityCallbackListener(private val lifecycle: Lifecycle) : LifecycleEventObserver {
    val onStartSignal = EventDispatcher<Any?>()
    private var hostReady = false

    fun setHostReady(value: Boolean) {
        if (hostReady == value) return
        hostReady = value
        if (value && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) onStartSignal.dispatch(null)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> if (hostReady) onStartSignal.dispatch(null)
            Lifecycle.Event.ON_DESTROY -> {
                lifecycle.removeObserver(this)
                onStartSignal.removeAll()
            }
            else -> {}
        }
    }
}
