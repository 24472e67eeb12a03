package rs.core.event

/**
 * An [Event] that carries what changed, its [delta].
 */
open class DeltaEvent(type: String?, @JvmField val delta: Any?) : Event(type) {
    override fun toString(): String = "[DeltaEvent type=$type, delta=$delta]"
}
