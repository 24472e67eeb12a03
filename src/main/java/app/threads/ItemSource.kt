package app.threads

import app.util.Clock
import rs.core.MpLogger
import rs.core.severe

/**
 * The thread checks of the comments repository: its waiting server calls run on the main thread,
 * its tasks and suspending calls off it. A wrong thread throws, or with MpLogger.rd is only logged,
 * as the thread controllers' own check does.
 */
object ItemSource {
    fun assertMainThread() {
        Clock.mainThread().assertThread()
    }

    fun assertBackgroundThread() {
        if (!Clock.mainThread().isCurrentThread()) return
        severe("Unexpected thread: the main thread")
        if (!MpLogger.rd) throw IllegalThreadStateException("Unexpected thread")
    }
}
