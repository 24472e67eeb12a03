package rs.core.event

/**
 * Makes a [ChangeListener] from a function, to keep as a value that can later be removed.
 */
object ListenerFactory {
    @JvmStatic
    fun <T> create(block: (T) -> Unit): ChangeListener<T> = ChangeListener(block)
}

fun <T> createListener(block: (T) -> Unit): ChangeListener<T> = ListenerFactory.create(block)

fun <T> createChangeListener(block: (T) -> Unit): ChangeListener<T> = ListenerFactory.create(block)

typealias EventListeners = ListenerFactory

typealias EventListenerFactory = ListenerFactory

typealias Listeners = ListenerFactory

typealias EventListener<T> = ChangeListener<T>

typealias Listener<T> = ChangeListener<T>
