package rs.core.task

/**
 * Creates a task when it is needed; see TaskWrapper.
 */
interface TaskBuilder {
    fun build(): Task2?
}
