package rs.core.event

/**
 * An [Event] that carries what changed, its [delta].
 */
open class DeltaEvent(type: String?, @JvmField val delta: Any?) : Event(type) {
    val data: Any? get() = delta

    override fun toString(): String = "[DeltaEvent type=$type, delta=$delta]"
}

typealias DataEvent = DeltaEvent
