package app.model

import app.data.Bundle2

/**
 * How a card screen finishes: its result code, the extras it hands back (the launch arguments with
 * its own values over them) and the landscape uri, the result's data.
 */
class DoneResult(@JvmField val resultCode: Int, @JvmField val extras: Bundle2, @JvmField val uri: String?)
