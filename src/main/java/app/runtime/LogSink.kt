package app.runtime

/** The platform's log service, as the service factory creates it. */
interface LogSink
