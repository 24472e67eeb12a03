package app.logging

import app.runtime.LogSink

/** The log service of the Android app: its lines go to the platform log through rs.core. */
class LogSinkImpl : LogSink
