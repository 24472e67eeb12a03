/*
 * Shows a popup menu at the landscape button that leads into the landscape organizer. When the
 * timer launches, the timer is restarted and the popup is posted to the GL thread. The popup's
 * action runs on the main thread: it stops the timer, dispatches events, logs analytics and opens
 * the organizer with the extras set through the setters. The organizer's result and the popup's
 * close event may set isDiscoveryPending and dismiss the guide. A timeout closes the popup or
 * finishes the guide, and canShow and onBeforeFinish share a stored show count.
 */
package tutorial

import analytics.Analytics
import app.util.Clock
import app.util.GuideGate
import header.PopupMenu
import i18n.Localizer
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher2
import rs.core.logInfo
import yo.core.options.AppOptions
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeDiscoveryGuide(host: GuideController) : TimedGuide(host) {
    private var scrollToMiddle = false
    private var galleryAndCameraDiscovery = false
    private var popupAlignment = 2
    private var popup: PopupMenu? = null
    private val organizerListener = OrganizerListener()
    val events = EventDispatcher2()
    /**
     * Set from the popup's close event, true only for action 1. The organizer result also sets it
     * true when gallery and camera discovery is on.
     */
    var isDiscoveryPending: Boolean = false
    private var landscapeTitle: String? = Localizer.translate("Landscape collection")
    private var scrollToLandscape: String? = null

    inner class OrganizerListener : ChangeListener<Any?> {
        fun onOrganizerClosed(value: PopupMenu.ButtonGuideEvent) {
            // Detaches this listener from the event's controller, so it reacts to only one close
            // event from it.
            value.controller.events.remove(this)
            isDiscoveryPending = value.action == 1
            if (this@LandscapeDiscoveryGuide.isDiscoveryPending) {
                Clock.mainThread().post {
                    // This runs later on the main thread, and the guide may have finished in
                    // between; then nothing is done.
                    if (this@LandscapeDiscoveryGuide.finished) return@post
                    this@LandscapeDiscoveryGuide.dismiss()
                }
            }
        }

        override fun onEvent(event: Any?) {
            onOrganizerClosed(event as PopupMenu.ButtonGuideEvent)
        }
    }

    override fun onTimerLaunched() {
        logInfo("LandscapesDiscoveryGuide.launch()")
        restartTimer(10000L)
        val c = window.glThreadController
        c.post { showPopupIfActive() }
    }

    fun setPopupAlignment(i: Int) {
        this.popupAlignment = i
    }

    fun setGalleryAndCameraDiscovery(z: Boolean) {
        this.galleryAndCameraDiscovery = z
    }

    fun setScrollToLandscape(z: String?) {
        this.scrollToLandscape = z
    }

    fun setScrollToMiddle(z: Boolean) {
        this.scrollToMiddle = z
    }

    fun setLandscapeTitle(y: String?) {
        this.landscapeTitle = y
    }

    private fun showPopup() {
        val guideOverlay = getOverlay()
        // Runs on the main thread in this order: a finished guide or a stopped window only
        // dismisses. Otherwise the timer is stopped and the organizer is opened.
        val menu = PopupMenu(guideOverlay.landscapeButton) {
            Clock.mainThread().post {
                if (this@LandscapeDiscoveryGuide.finished) {
                    this@LandscapeDiscoveryGuide.dismiss()
                    return@post
                }
                this@LandscapeDiscoveryGuide.stopTimer()
                if (this@LandscapeDiscoveryGuide.window.isStopped()) {
                    this@LandscapeDiscoveryGuide.dismiss()
                    return@post
                }
                // The scroll target is put only when set, and the gallery flag only when true;
                // scroll-to-middle is always put.
                val map = HashMap<String, Any>()
                val z = this@LandscapeDiscoveryGuide.scrollToLandscape
                if (z != null) {
                    map.put("extra_scroll_to_landscape", z)
                }
                map.put("extra_scroll_to_middle", this@LandscapeDiscoveryGuide.scrollToMiddle)
                if (this@LandscapeDiscoveryGuide.galleryAndCameraDiscovery) {
                    map.put("extra_gallery_and_camera_buttons_discovery", true)
                }
                this@LandscapeDiscoveryGuide.events.dispatch()
                val map1 = HashMap<String, String>()
                map1.put("name", "landscape_discovery_guide_open_landscape")
                Analytics.logEvent("action", map1)
                this@LandscapeDiscoveryGuide.window.openLandscapeOrganizer(
                    null, map, this@LandscapeDiscoveryGuide::onLandscapeOrganizerFinish
                )
            }
        }
        val y = this.landscapeTitle
        menu.setLabelText(if (y == null) "" else y)
        menu.mode = this.popupAlignment
        menu.events.add(organizerListener)
        menu.show()
        this.popup = menu
    }

    private fun onLandscapeOrganizerFinish(result: LandscapeOrganizerResult) {
        val isGalleryAndCameraButtonsDiscovery = result.isGalleryAndCameraButtonsDiscovery
        // Both the option set through setGalleryAndCameraDiscovery and the flag in the result must
        // be true.
        if (galleryAndCameraDiscovery && isGalleryAndCameraButtonsDiscovery) {
            isDiscoveryPending = true
        }
        if (active) {
            dismiss()
        }
    }

    private fun finishGuideTask() {
        dismiss()
    }

    private fun showPopupIfActive() {
        if (finished) {
            return
        }
        showPopup()
    }

    private fun onPopupDismissed() {
        if (finished) {
            return
        }
        val menu = popup
        // With a popup, only the popup is dismissed here. With none, for example when the timeout
        // comes before showPopup ran, the guide is finished on the main thread.
        if (menu != null) {
            menu.dismiss()
        } else {
            Clock.mainThread().post {
                finishGuideTask()
            }
        }
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        // Counted only when launched and more than 5000 has passed. Launching at 1000 and
        // finishing at 7000 gives 6000 and counts; exactly 5000 does not.
        if (isLaunched() && Clock.now() - getLaunchTime() > 5000L) {
            AppOptions.setLandscapeDiscoveryGuideCount(AppOptions.getLandscapeDiscoveryGuideCount() + 1)
        }
    }

    override fun onTimeoutFinish() {
        window.glThreadController.post {
            onPopupDismissed()
        }
    }

    companion object {
        fun canShow(): Boolean {
            if (AppOptions.isLandscapeDiscoveryDone()) return false
            if (AppOptions.isLandscapeDiscoveryDisabled()) return false
            // When the gate is not due, the count still goes up by one, so each refused check
            // moves it on.
            return if (GuideGate.isDue(AppOptions.getLandscapeDiscoveryGuideCount())) {
                true
            } else {
                AppOptions.setLandscapeDiscoveryGuideCount(AppOptions.getLandscapeDiscoveryGuideCount() + 1)
                false
            }
        }
    }
}
