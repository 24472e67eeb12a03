package app.util

/**
 * Work that a scheduler runs after [delay] milliseconds; [run] learns whether it was cancelled
 * instead: a scheduler's job.
 */
typealias ScheduledTask = schedule.Actor
