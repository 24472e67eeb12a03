package rs.core.event

/**
 * Keeps a list of [ChangeListener]s and hands each dispatched value to them in the order they were
 * added. A listener is added only once. Listeners may add or remove listeners while a dispatch is
 * running: the dispatch walks a copy of the list, skips those removed on the way and does not reach
 * those added on the way. A once-listener is removed just before it is called.
 *
 * With [isThreadSafe] the list is guarded, so listeners may be added, removed and dispatched to
 * from any thread.
 */
open class EventDispatcher<T> @JvmOverloads constructor(val isThreadSafe: Boolean = false) : dispatch.Dispatcher {
    private val listeners = ArrayList<ChangeListener<T>>()
    private val onceListeners = HashSet<ChangeListener<T>>()
    var isDisposed = false
        private set

    private inline fun <R> guarded(block: () -> R): R =
        if (isThreadSafe) synchronized(listeners) { block() } else block()

    fun add(listener: ChangeListener<T>) {
        guarded {
            if (isDisposed || listeners.contains(listener)) return
            listeners.add(listener)
            onceListeners.remove(listener)
        }
    }

    fun addListener(listener: ChangeListener<T>) = add(listener)

    operator fun plusAssign(listener: ChangeListener<T>) = add(listener)

    operator fun minusAssign(listener: ChangeListener<T>) = remove(listener)

    /**
     * The listener is called for the next dispatch only.
     */
    fun addOnce(listener: ChangeListener<T>) {
        guarded {
            if (isDisposed) return
            if (!listeners.contains(listener)) listeners.add(listener)
            onceListeners.add(listener)
        }
    }

    fun once(listener: ChangeListener<T>) = addOnce(listener)

    fun one(listener: ChangeListener<T>) = addOnce(listener)

    /**
     * Starts listening; a [BooleanProperty] also hands over its current value at once.
     */
    open fun observe(listener: ChangeListener<T>) = add(listener)

    fun remove(listener: ChangeListener<T>) {
        guarded {
            listeners.remove(listener)
            onceListeners.remove(listener)
        }
    }

    fun removeListener(listener: ChangeListener<T>) = remove(listener)

    fun removeAll() {
        guarded {
            listeners.clear()
            onceListeners.clear()
        }
    }

    fun has(listener: ChangeListener<T>): Boolean = guarded { listeners.contains(listener) }

    val hasListeners: Boolean
        get() = guarded { listeners.isNotEmpty() }

    fun dispatch(value: T) {
        val copy = guarded {
            if (listeners.isEmpty()) return
            ArrayList(listeners)
        }
        for (listener in copy) {
            val isRegistered = guarded {
                if (onceListeners.remove(listener)) listeners.remove(listener) else listeners.contains(listener)
            }
            if (isRegistered) listener.onEvent(value)
        }
    }

    /**
     * Drops every listener; later adds are ignored.
     */
    open fun dispose() {
        guarded {
            isDisposed = true
            listeners.clear()
            onceListeners.clear()
        }
    }
}
