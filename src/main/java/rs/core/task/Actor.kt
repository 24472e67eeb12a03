package rs.core.task

import app.util.Clock

/**
 * A result task whose result a caller reads untyped: doRun() runs on Clock's background worker,
 * where what it makes belongs to no thread and what it posts goes to the main thread, and
 * getResult() answers what it left.
 */
abstract class Actor : ReloadTask(Clock.background) {
    open fun getResult(): Any? = null
}
