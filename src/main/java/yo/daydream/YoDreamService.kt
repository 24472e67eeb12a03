/*
 * Runs the app's GL scene as a screensaver dream. When the service is attached, it hides the
 * system bars and waits for AppHost to be ready before initWindow builds the DreamWindow.
 * initWindow links three window events to the service: the pause event goes to cleanup, the
 * location event to scheduleSubscribe, and the ready event to finishDream. The dream's start and
 * stop are forwarded to the window, and a start that arrives before the window exists is replayed
 * by initWindow. Once detached is set it stays set, and every later callback returns early.
 */
package yo.daydream

import daydream.DreamWindow

import app.util.DeferredTask

import analytics.Analytics

import a2.DeviceFlags

import app.alarm.AlarmFlags

import app.background.AppHost

import app.ui.intent.supportsFeature

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.service.dreams.DreamService
import android.view.View
import android.widget.RelativeLayout

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import rs.core.p
import rs.core.event.ActorSlot
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.EventDispatcher2

import yo.app.R

@SuppressLint("NewApi")
class YoDreamService : DreamService() {
    /**
     * Set in initWindow and read on orientation changes to watch the next relayout.
     */
    private var rootView: View? = null
    /**
     * Only initWindow assigns this, and it runs after AppHost is ready, so lifecycle callbacks
     * that may come earlier check isInitialized first.
     */
    private lateinit var win: DreamWindow
    /**
     * Remembers an onDreamingStarted that came before the window was built, so initWindow can
     * start the window itself.
     */
    private var dreaming = false
    /**
     * Only ever goes from false to true, and deferred or posted work reads it before touching the
     * window.
     */
    private var detached = false
    private var eventsSubscribed = false
    /**
     * Last orientation seen; onCreate seeds it so the first configuration change has something to
     * compare against.
     */
    private var orientation = 0
    /**
     * Kept so applyInsets has the latest insets to read.
     */
    private var windowInsets: WindowInsetsCompat? = null
    /**
     * These three slots are held in fields so the same instances added to the window's events in
     * initWindow can be removed in onDetachedFromWindow.
     */
    private val finishCallback: ActorSlot

    val pendingTasks = EventDispatcher2()
    private val releaseCallback: ActorSlot
    private val scheduleCallback: ActorSlot
    /**
     * A single instance is added to the stage's touch dispatcher and removed on detach, so any
     * touch on the stage ends the dream.
     */
    private val finishListener: ChangeListener<Event> = object : ChangeListener<Event> {
        /**
         * Consumes the event and finishes the dream.
         */
        override fun onEvent(value: Event) {
            value.consumed = true
            finish()
        }
    }

    init {
        finishCallback = ActorSlot { finishDream() }
        releaseCallback = ActorSlot { cleanup() }
        scheduleCallback = ActorSlot { scheduleSubscribe() }
    }

    private fun cleanup() {
    }

    private fun subscribeEvents() {
        // The flag is set before the TV return, so it can be true with no listener added;
        // onDetachedFromWindow checks isTv for that reason.
        eventsSubscribed = true
        if (DeviceFlags.isTv) return
        win.glView2.getRenderer().stage.eventDispatcher.getTouchDispatcher().addListener(finishListener)
    }

    /**
     * Builds the dream content, once the app host is ready.
     */
    private fun initWindow() {
        // whenReady may run this after the service is already detached, and building a window for
        // a detached service is skipped.
        if (detached) return
        // Making the dream interactive lets touches reach the GL view instead of ending the dream
        // at once; the touch listener ends it instead.
        isInteractive = true
        isFullscreen = AlarmFlags.isFullscreen()
        setScreenBright(!AlarmFlags.isDimScreen())
        if (DeviceFlags.isTv) {
            Analytics.logEvent("tv_open_daydream", null)
        }
        val layoutResourceId: Int = R.layout.daydream
        setContentView(layoutResourceId)

        val rootViewId: Int = R.id.root_view
        val view: View = findViewById(rootViewId)
        rootView = view
        win = DreamWindow(this, view)
        win.hudMode = 2

        val viewId: Int = R.id.main_content
        val container = findViewById<RelativeLayout>(viewId)
        win.container = container
        // The slots are removed in the same set in onDetachedFromWindow; scheduleSubscribe,
        // reached through the location event, leads to the touch subscription.
        win.pauseEvent.add(releaseCallback)
        win.locationEvent.add(scheduleCallback)
        win.readyEvent.add(finishCallback)
        win.onCreateView()
        // Throws IllegalStateException if onCreateView left no preload task.
        checkNotNull(win.getPreloadTask()).start()
        if (supportsFeature()) {
            // Without this listener the surface size is never adjusted for bars or a cutout.
            ViewCompat.setOnApplyWindowInsetsListener(view, ::onApplyInsets)
        }
        win.resume()
        // Covers the case where onDreamingStarted ran before AppHost became ready.
        if (dreaming) {
            win.onStart()
        }
    }

    private fun applyInsets() {
        // Does nothing until the first insets have arrived.
        val currentInsets = windowInsets ?: return
        // Combining the types gives the larger inset per side; for example, a 24 px status bar and
        // a 48 px navigation bar give setSurfaceSize(24, 48). The left and right insets are
        // ignored.
        val insets: Insets = currentInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        win.setSurfaceSize(insets.top, insets.bottom)
    }

    private fun onApplyInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        this.windowInsets = windowInsets
        applyInsets()
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets
    }

    private fun finishDream() {
        this.finish()
    }

    /**
     * Schedules the event subscription on the GL thread controller, unless detached.
     */
    fun scheduleSubscribe() {
        if (detached) return
        // subscribeIfAttached checks detached again on the GL thread, because detach can happen
        // between the post and the run.
        win.glThreadController.post { subscribeIfAttached(this) }
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val decorView: View = window.decorView
        // Adds the immersive and hide-navigation flags to the flags already set.
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        AppHost.whenReady(DeferredTask { initWindowAsync(this) })
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Before initWindow nothing is updated and the orientation is not recorded, so a later
        // change is still compared with the onCreate value.
        if (!this::win.isInitialized) return
        if (detached) return
        win.fireStateEvent()
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation
            val rootView = checkNotNull(rootView)
            val vto = rootView.viewTreeObserver
            // The listener gets the width from before the relayout and acts on the first pass that
            // changes it.
            vto.addOnGlobalLayoutListener(LayoutListener(rootView, rootView.width, this))
        }
    }

    public override fun onCreate() {
        super.onCreate()
        orientation = resources.configuration.orientation
    }

    public override fun onDetachedFromWindow() {
        // Setting detached first lets posted and deferred tasks see it and stop.
        if (detached) return
        detached = true
        // eventsSubscribed only becomes true after initWindow, so win is built here; isTv is
        // checked because on TV the flag is set without a listener.
        if (eventsSubscribed && !DeviceFlags.isTv) {
            val provider = win.glView2.getRenderer().stage.eventDispatcher
            provider.getTouchDispatcher().removeListener(finishListener)
        }
        if (this::win.isInitialized) {
            win.pauseEvent.remove(releaseCallback)
            win.locationEvent.remove(scheduleCallback)
            win.readyEvent.remove(finishCallback)
            win.onDestroy()
        }
        // super runs last, after the window is destroyed.
        super.onDetachedFromWindow()
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        p("onDreamingStarted()")
        if (detached) return
        // Recorded even when the window does not exist yet.
        dreaming = true
        if (this::win.isInitialized) {
            win.onStart()
        }
    }

    override fun onDreamingStopped() {
        p("onDreamingStopped()")
        if (detached) return
        dreaming = false
        if (this::win.isInitialized) {
            win.onStop()
        }
        // super runs after the window has stopped.
        super.onDreamingStopped()
    }

    companion object {
        private fun initWindowAsync(s: YoDreamService) {
            s.initWindow()
        }

        private fun subscribeIfAttached(s: YoDreamService) {
            // Runs on the GL thread, so detach is checked again here.
            if (s.detached) return
            s.subscribeEvents()
        }
    }

    /**
     * Waits for the relayout in the new orientation (a pass that keeps the old width is skipped), then
     * has the screen validated again on the GL thread, as TvFragment does.
     */
    private class LayoutListener(private val view: View, private val prevWidth: Int, private val service: YoDreamService) :
        android.view.ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Passes at the old width are ignored; for example, with prevWidth 1920, a pass at
            // 1920 keeps the listener and a pass at 1080 acts.
            if (view.width == prevWidth) return
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // The listener is removed before this check, so it does not stay registered on a
            // detached service.
            if (service.detached) return
            val win = service.win
            win.glThreadController.post { win.glView2.screen.scheduleValidation() }
        }
    }
}
