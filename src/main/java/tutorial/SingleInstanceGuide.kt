/*
 * Shows the native single-instance guide when the timer launches, then dismisses itself.
 * ourInstance holds the live guide; a second construction logs an exception, and finishing clears
 * it.
 */
package tutorial

import app.log.Log2

class SingleInstanceGuide(host: GuideController) : TimedGuide(host) {
    init {
        if (ourInstance != null) {
            Log2.logException(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    override fun onTimerLaunched() {
        host.window.nativeUi.showSingleInstanceGuide()
        dismiss()
    }

    override fun onFinished() {
        super.onFinished()
        ourInstance = null
    }

    companion object {
        private var ourInstance: SingleInstanceGuide? = null
    }
}
