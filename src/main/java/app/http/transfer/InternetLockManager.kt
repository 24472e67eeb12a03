package app.http.transfer

import rs.core.event.EventDispatcher

/**
 * Holds the server access lock that the remote config sets; listeners hear each change.
 */
object InternetLockManager {
    private var locked = false
    private val lockChange = EventDispatcher<Any?>()

    fun isLocked(): Boolean = locked

    fun lockChangeSignal(): EventDispatcher<Any?> = lockChange

    fun setServerAccessLock(value: Boolean) {
        if (locked == value) return
        locked = value
        lockChange.dispatch(null)
    }
}
