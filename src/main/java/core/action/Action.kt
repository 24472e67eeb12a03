package core.action

/** Something the app does on request: [execute] runs it. */
abstract class Action {
    abstract fun execute()
}
