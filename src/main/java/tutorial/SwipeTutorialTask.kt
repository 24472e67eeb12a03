/*
 * Runs the time-swipe tutorial as a timed guide, logging begin and complete analytics around it.
 * Launch requires the window's texture atlas, then attaches to the time-swipe controller on the GL
 * thread, with auto-advance following remindMe. When the controller reports finish, the listener
 * unregisters itself and posts main-thread work. A reminder run bumps the reminder count, an
 * unfinished run just dismisses, and a finished run marks time swipe learned, saves options and
 * dismisses.
 */
package tutorial

import rs.core.event.ChangeListener
import rs.core.log
import app.util.Clock
import analytics.Analytics
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class SwipeTutorialTask(host: GuideController) : TimedGuide(host) {

    var remindMe = false

    private fun attachTutorial() {
        if (finished) return

        val controller = window.getTimeSwipeController()
        controller.isAutoAdvance = remindMe
        controller.eventDispatcher.add(finishListener)
        
        controller.start()
    }

    override fun onTimerLaunched() {
        window.textureAtlas ?: error("win.tutorialAtlasTask is null")
        
        if (remindMe) {
            Analytics.logEvent("screen_swipe_reminder", null)
        }
        
        window.glThreadController.post { attachTutorial() }
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        Analytics.logEvent("tutorial_complete", null)
    }

    override fun onStart() {
        super.onStart()
        Analytics.logEvent("tutorial_begin", null)
    }

    private val finishListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            val controller = window.getTimeSwipeController()
            controller.eventDispatcher.remove(this)
            log("onTimeSwipeTutorialFinish(), complete=${controller.isFinished}")

            Clock.mainThread().post {
                if (remindMe) {
                    // Counted when the run completed or exactly one loop ran, e.g. an unfinished
                    // run with loopCount 1 still increments the count.
                    if (controller.isFinished || controller.loopCount == 1) {
                        AppOptions.setSwipeReminderCount(AppOptions.getSwipeReminderCount() + 1)
                    }
                }
            }

            if (!controller.isFinished) {
                Clock.mainThread().post {
                    dismiss()
                }
                return
            }

            Clock.mainThread().post {

                if (remindMe) {
                    Analytics.logEvent("screen_swipe_reminder_complete", null)
                }
                AppOptions.setTimeSwipeLearned(true)
                YoModel.options.save()
                dismiss()
            }
        }
    }
}
