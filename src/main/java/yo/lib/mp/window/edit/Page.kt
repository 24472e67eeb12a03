package yo.lib.mp.window.edit

import rs.core.RsError
import rs.core.thread.ThreadController

/**
 * A page of the landscape editor, run by its host, the window's editor: start() runs doStart();
 * done() or finish(error) ends the page once and runs doFinish(). Work that ends after the page
 * was left checks isRunning().
 */
abstract class Page {
    lateinit var host: EditLandscapeController

    /** The error the page ended with; null while it runs and after done(). */
    var error: RsError? = null
        private set

    private var running = false

    /** The host's hook, told after the page has ended. */
    var onFinished: ((Page) -> Unit)? = null

    protected val glThreadController
        get() = host.window.glThreadController

    fun isRunning(): Boolean = running

    fun start() {
        if (running) return
        running = true
        error = null
        doStart()
    }

    fun done() = finish(null)

    fun finish(e: RsError?) {
        if (!running) return
        running = false
        error = e
        doFinish()
        onFinished?.invoke(this)
    }

    protected open fun doStart() {}

    protected open fun doFinish() {}
}

/** A page the native UI shows (the photo pick, the sky cutout): it asks no more of its host than a Page. */
typealias NativePage = Page

/** Queues [block] on the controller's thread, after what is queued there already. */
internal fun ThreadController.async(block: () -> Unit) = enqueue(block)
