/*
 * Tracks whether a popup ad is visible. visible can only be changed inside this class because its
 * setter is private. Each private listener reacts to its event (remote config change, start, stop,
 * native window open or close, ad ready change, ad close, license change, wait tick) by calling
 * update. This keeps every recomputation on one path. update, start, show, requestShow,
 * showYoInterstitial and dispose do nothing.
 */
package yo.app.view.ads

import app.task2.AppWindow

import rs.core.event.ChangeListener
import rs.core.event.Event

class PopupAdController(val win: AppWindow) {
    var visible = false
        private set

    fun dispose() {
    }

    fun update() {
    }

    /**
     * The listeners are property initializers, so they are built in declaration order when the
     * controller is constructed, and all of them funnel into update.
     */
    private val onRemoteConfigChange: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    fun start() {
    }

    fun show() {
    }

    fun requestShow() {
    }

    fun showYoInterstitial(runnable: Runnable) {
    }

    private val onStop: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    private val onStart: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    private val onNativeWindowOpen: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    private val onNativeWindowClose: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    private val onAdReadyChange: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    private val onAdClosed: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    private val onLicenseChange: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    private val tickWait: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    companion object {
        /**
         * 5 * 60 * 1000 = 300,000 ms, which is five minutes.
         */
        private val WAIT_DELAY = 5 * 60 * 1000L
        private val FIRST_SKIP_COUNT = 1
        private val NEXT_SKIP_COUNT = 4
        private val FORCE_ADMOB = true
        private val DEBUG = false
    }

}
