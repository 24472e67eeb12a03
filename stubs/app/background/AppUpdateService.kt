package app.background

import android.app.Activity
import app.controller2.OwnedTask
import app.controller2.ScreenController
import app.controller2.Slot

/**
 * Stand-in for the store's in-app update service, which is not in the build: an update check
 * finds no update (availability 1, install status 0), so no update flow starts.
 */
class AppUpdateService : ScreenController() {
    override fun createTask(): OwnedTask = object : OwnedTask() {
        override fun doStart() {
            owner = NoUpdate
            done()
        }
    }

    override fun onDestroy() {
    }

    override fun onStateChanged(state: Int) {
    }

    override fun onStop() {
    }

    override fun startFor(slot: Slot, requestCode: Int, activity: Activity, mode: Int) {
    }

    private object NoUpdate : Slot {
        override fun accepts(i: Int): Boolean = false
        override fun getCapacity(): Int = 1
        override fun getPriority(): Int = 0
    }
}
