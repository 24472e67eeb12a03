package rs.core.task

/**
 * A result task whose result a caller reads untyped: doRun() runs on the worker of the result
 * tasks, like a ResultTask, and getResult() answers what it left.
 */
abstract class Actor : ReloadTask(ResultTask.worker) {
    open fun getResult(): Any? = null
}
