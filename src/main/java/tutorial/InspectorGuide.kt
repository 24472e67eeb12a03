package tutorial

import report.ErrorReporter
import app.util.Clock
import rs.core.event.SignalListener

/**
 * Guide for the inspector. Once launched it starts loading the info controller
 * and dismisses itself when the loading finishes.
 */
class InspectorGuide(host: GuideController) : TimedGuide(host) {
    init {
        // Only one inspector guide is expected at a time; a duplicate is reported, but the newer
        // instance replaces it.
        if (ourInstance != null) {
            ErrorReporter.report(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    private val readyListener = object : SignalListener {
        private fun dismissIfPending(guide: InspectorGuide) {
            if (guide.cancelled) return
            if (guide.finished) return

            guide.dismiss()
        }

        override fun onEvent() {
            // Unsubscribes after the first load event, and dismisses on the main thread unless the
            // guide was cancelled or finished in between.
            window.getInfoController().onLoadFinish.remove(this)

            if (finished) return

            Clock.mainThread().post { dismissIfPending(this@InspectorGuide) }
        }
    }

    override fun onTimerLaunched() {
        window.glThreadController.post { subscribeAndLoad(this) }
    }

    override fun onFinished() {
        super.onFinished()
        // The listener is removed on the GL thread, where the info controller dispatches.
        window.glThreadController.post { window.getInfoController().onLoadFinish.remove(readyListener) }
        ourInstance = null
    }

    companion object {
        private var ourInstance: InspectorGuide? = null

        private fun subscribeAndLoad(guide: InspectorGuide) {
            // Posted to the GL thread, so the guide may have finished before this runs; in that
            // case nothing is subscribed or loaded.
            if (guide.finished) {
                return
            }
            val c = guide.window.getInfoController()
            c.onLoadFinish.addListener(guide.readyListener)
            c.load()
        }
    }
}
