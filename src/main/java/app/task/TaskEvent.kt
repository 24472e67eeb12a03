package app.task

import rs.core.event.Event

/**
 * Carries the TransferTask that the event refers to as bolt.
 */
class TaskEvent(name: String, val bolt: TransferTask) : Event(name) {
    /** The bolt, as the lightning's box reads it. */
    val task: TransferTask
        get() = bolt

    companion object
}
