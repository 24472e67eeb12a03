package thread

import rs.core.thread.AbstractAndroidThreadController

/** The thread controller of a GL view's render thread (its renderer's threadController). */
abstract class AbstractGLThreadController : AbstractAndroidThreadController() {
    /** Stops the GL thread (dispose). */
    fun quit(force: Boolean) = dispose(force)
}
