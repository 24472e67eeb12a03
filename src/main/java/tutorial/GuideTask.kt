/*
 * Runs the HUD swipe tutorial as a timed guide and reports an error if a second instance is
 * created while one is registered. On launch it takes the window's swipe controller on the GL
 * thread, sets its mode from index and starts it. When the controller signals finished, the guide
 * dismisses itself on the main thread unless cancelled or finished. onFinished stops the
 * controller on the GL thread and clears the registered instance.
 */
package tutorial

import rs.core.MpLogger
import rs.core.event.ChangeListener
import app.util.Clock
import report.ErrorReporter
import yo.core.options.AppOptions
import yo.core.options.AppPreferences

class GuideTask(host: GuideController): TimedGuide(host) {
    private var task: TutorialHudSwipeController? = null
    var index = 0

    init {
        if (instance != null) {
            ErrorReporter.report(IllegalStateException("ourInstance is not null"))
        }
        instance = this
    }

    companion object {
        private var instance: GuideTask? = null

        fun isAvailable(): Boolean {
            // Unavailable once both swipe directions are done, or the guide is disabled or already
            // seen.
            if ((AppOptions.isHudSwipeUpDone() && AppOptions.isHudSwipeDownDone()) || AppOptions.isHudSwipeGuideDisabled() || AppOptions.isHudSwipeGuideSeen()) {
                return false
            }

            // Otherwise needs at least 15 activity sessions, or the MpLogger.rd flag.
            return AppPreferences.getActivitySessionCount() >= 15 || MpLogger.rd
        }
    }

    private fun attachTask() {
        if (finished) return

        val siw = window
        val pb = siw.getHudSwipeController()
        task = pb
        pb.setRequestedMode(index)

        pb.getFinishedSignal().add(taskListener)
        pb.start()
    }

    override fun onTimerLaunched() {
        window.glThreadController.post { attachTask() }
    }

    override fun onFinished() {
        super.onFinished()
        window.glThreadController.post {
            task?.stop()
            task = null
        }

        instance = null
    }

    private val taskListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            checkNotNull(task).getFinishedSignal().remove(this)

            Clock.mainThread().post {
                if (cancelled) return@post

                if (finished) return@post

                dismiss()
            }
        }
    }
}
