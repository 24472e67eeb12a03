package rs.core.event

/**
 * A listener that does not look at the dispatched value.
 */
fun interface SignalListener : ChangeListener<Any?> {
    fun onEvent()

    override fun onEvent(value: Any?) = onEvent()
}

typealias VoidListener = SignalListener

typealias SimpleListener = SignalListener

typealias OnEventListener = SignalListener

typealias ActorSlot = SignalListener
