/*
 * Connects the window's banner controller to the window's lifecycle signals. start copies the
 * window's orientation, stopped state, loading state and the extra-hidden flag into the banner,
 * starts it, then subscribes listeners that keep those banner flags current. stop detaches the
 * same listener instances and disposes the banner. The listeners are fields so that add and remove
 * receive identical objects, and setExtraHidden only takes effect at the next start.
 */
package app.ads2

import app.task2.AppWindow
import rs.core.event.SignalListener

class BannerAdController(
    private val win: AppWindow
) {

    private val banner = win.getBannerController()

    private var disposed = false
    private var started = false

    private var extraHidden = false

    fun setExtraHidden(value: Boolean) {
        extraHidden = value
    }

    /**
     * A click on the banner ad is forwarded as a dispatch of the window's readyEvent.
     */
    private val adClickListener = SignalListener { win.readyEvent.dispatch() }

    fun start() {
        started = true
        banner.isPortraitOrientation = win.isPortrait()
        banner.onAdClicked.add(adClickListener)
        banner.isWindowStopped = win.isStopped()
        // canOpenWindow is false only while loadingState equals 2.
        banner.canOpenWindow = win.loadingState != 2
        banner.isVisibleExtra = !extraHidden
        banner.start()

        win.startEvent.add(resumeListener)
        win.stopEvent.add(stopListener)
        win.nativeWindowOpenEvent.add(layoutListener)
        win.nativeWindowCloseEvent.add(visibilityListener)
        win.landscapeChangeEvent.add(orientationListener)
        // Sets the initial paused flag, since the open and close listeners only react to later
        // signals.
        updatePause()
    }

    fun stop() {
        disposed = true
        // Calling stop before start only marks the controller disposed and touches neither the
        // banner nor the window signals.
        if (!started) return
        started = false
        banner.onAdClicked.remove(adClickListener)
        banner.dispose()

        win.startEvent.remove(resumeListener)
        win.stopEvent.remove(stopListener)
        win.nativeWindowOpenEvent.remove(layoutListener)
        win.nativeWindowCloseEvent.remove(visibilityListener)
        win.landscapeChangeEvent.remove(orientationListener)
        disposed = true

    }

    private val stopListener = SignalListener { banner.isWindowStopped = true }
    private val resumeListener = SignalListener { banner.isWindowStopped = false }

    private val layoutListener = SignalListener { updatePause() }

    private val visibilityListener = SignalListener { updatePause() }

    private val orientationListener = SignalListener {
        banner.isPortraitOrientation = win.isPortrait()
    }

    private fun updatePause() {
        val isWindowOpen = win.hasNativeWindowOpen()
        banner.isWindowPaused = isWindowOpen
    }

}
