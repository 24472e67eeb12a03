package app.navigation

import android.view.View
import app.permission2.ResultHandler
import app.startup.AndroidWindow
import rs.core.event.SignalListener

class MainScreenController (fragment: MainFragment, androidView: View):AndroidWindow(fragment.requireActivity(), androidView, "app") {
    /**
     * The same lambda instance is kept so onDispose can remove exactly what init added.
     */
    private val backPressedCallback = SignalListener { onBackPressedHandler(this) }

    val videoCaptureController = VideoCaptureController()

    init {
        this.fragment = fragment
        fragment.onConfigChangedSignal.add(backPressedCallback)
    }

    private fun onBackPressedHandler(controller: MainScreenController) {
        controller.nativeUi.refresh()
    }

    override fun handlePermissionResult(permissions: Array<String>, callback: ResultHandler) {
        val fragment = fragment as MainFragment
        fragment.requestPermissions(permissions, callback)
    }

    /** The main window's guide chain starts once, with its preload done, on the main thread. */
    override fun onPreloadFinishedHook() {
        super.onPreloadFinishedHook()
        getGuideController().startFirstGuide()
    }

    override fun showSplashAdImpl() {
        // The fragment may already be gone after disposal, so nothing is opened then.
        if(isDestroyed()) return
        (fragment as MainFragment).openLocationSearch()
    }

    /**
     * Unsubscribes before the base dispose so the signal no longer calls into a disposed
     * controller.
     */
    override fun onDispose() {
        val fragment = fragment as MainFragment
        fragment.onConfigChangedSignal.remove(backPressedCallback)
        super.onDispose()
    }

    override fun setDisplayMode(days: Int) {
        (fragment as MainFragment).applyLimitedDays(days)
    }


}
