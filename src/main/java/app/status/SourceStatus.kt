package app.status

import logging.Logger

/** The alarm clock's status log: a message formatted with its parameters, written to the app log. */
object SourceStatus {
    @JvmStatic
    fun write(message: String, vararg params: Any?) {
        Logger.log(if (params.isEmpty()) message else String.format(message, *params))
    }
}
