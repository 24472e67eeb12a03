package rs.core.task

import rs.core.event.Event

/**
 * Tells that a task has been created or started.
 */
class NewTaskEvent(val task: Task2) : Event("newTask")

typealias TaskStartEvent = NewTaskEvent
