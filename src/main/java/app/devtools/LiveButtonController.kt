/*
 * Owns a "LIVE" button inside its own horizontal container and decides when the button is wanted,
 * sliding the container between two x positions. updateVisibility reruns on each change of the
 * session moment. forceUpdate makes the next state change set visibility directly instead of
 * sliding. Clicking the button sets the moment live, and the label is re-localised whenever the
 * localizer changes. dispose removes the listeners this class added.
 */
package app.devtools

import i18n.Localizer
import config.FeatureFlags
import app.util.AdsState
import app.util.Clock
import app.property.DisplayProperties
import app.geometry3.HorizontalLayout
import app.ui.control.RsButton
import animation.Animator2
import animation.ValueAnimator2
import rs.core.event.ChangeListener
import rs.lib.mp.ui.LayoutContainer
import rs.core.event.SignalListener

class LiveButtonController(
    private val screen: LandscapeHud,
) {
    val button = RsButton()
    /**
     * True while the button is wanted, which requires the moment not to be live; isLive reports
     * this value.
     */
    private var live = false
    private val container: LayoutContainer

    /**
     * Target x for each state; only the one matching the current state is applied.
     */
    private var liveX = 0

    private var normalX = 0

    private var tween: ValueAnimator2? = null
    private var pendingVisibility = false

    private var disposed = false

    /**
     * Switches the session back to live time. On TV, when the button's interactive flag is set,
     * the forecast panel view is made interactive.
     */
    private val liveListener = ChangeListener<Any?> { event ->
        screen.view.momentSession.session.timeController.onLiveButton()
        screen.view.momentSession.session.moment.setLive()
        if (FeatureFlags.isTv() && button.isInteractiveFlag()) {
            screen.forecastPanelController.view.setInteractiveFlag(true)
        }
    }

    private val screenListener = ChangeListener<Any?> {
        updateVisibility()
    }

    /**
     * Localizer changes arrive here, and the label refresh is posted to the screen thread.
     */
    private val readyCallback = SignalListener {
        scheduleRefresh()
    }

    private val tweenListener = object : Animator2.AnimatorListener {
        override fun onAnimationCancel(animation: Animator2) {
        }

        // On TV the button stays visible during a slide and ends up visible only if it is wanted.
        override fun onAnimationEnd(animation: Animator2) {
            if (FeatureFlags.isTv()) {
                button.isVisible = live
            }
            container.scheduleUpdate()
        }

        override fun onAnimationRepeat(animation: Animator2) {
        }

        override fun onAnimationStart(animation: Animator2) {
            if (FeatureFlags.isTv()) {
                button.isVisible = true
            }
            container.scheduleUpdate()
        }
    }

    init {
        val theSession = screen.view.momentSession
        val dpi = screen.requireStage().buffers.screenDpi
        val layout = HorizontalLayout()
        layout.setAlign(2)
        layout.setGap((4 * dpi).toFloat())

        container = LayoutContainer(layout)

        if (FeatureFlags.isTv()) {
            button.isVisible = false
        }
        button.name = "yo-live-button"
        button.inputEnabled = false
        button.initialize()
        button.setPressArea(screen.hudReadConflict)
        button.clicked.addListener(liveListener)
        val field = button.ensureLabel()
        field.setText(Localizer.localize("LIVE"))
        container.addChild(button)
        val eventDispatcher = theSession.session.moment.onChange
        eventDispatcher.addListener(screenListener)
        // Registration with the localizer is posted to the clock thread. dispose posts the removal
        // the same way, so both run on that thread in order.
        Clock.threadController().post { this.runWhenReady() }
    }

    private fun runWhenReady() {
        Localizer.onChange.add(readyCallback)
    }

    private fun cancelWhenReady() {
        Localizer.onChange.remove(readyCallback)
    }

    private fun scheduleRefresh() {
        screen.threadController.post { this.refreshLater() }
    }

    private fun refreshLater() {
        refreshLabel()
    }

    private fun refreshLabel() {
        val field = button.ensureLabel()
        field.setText(Localizer.localize("LIVE"))
        button.scheduleUpdate()
    }

    fun dispose() {
        disposed = true
        Clock.threadController().post { this.cancelWhenReady() }
        button.clicked.removeListener(liveListener)
        screen.view.momentSession.session.moment.onChange.removeListener(screenListener)
        tween?.removeAllListeners()
    }

    fun getContainer(): LayoutContainer {
        return container
    }

    @JvmName("requireButton") // the property 'button' takes the JVM name getButton
    fun getButton(): RsButton {
        return button
    }

    val isLive: Boolean
        get() = live

    /**
     * Makes the next state change set visibility directly and skip the slide.
     */
    fun forceUpdate() {
        pendingVisibility = true
        updateVisibility()
    }

    fun setNormalX(x: Int) {
        if (normalX == x) return
        normalX = x
        if (!live) {
            setButtonX(x.toFloat())
        }
    }

    /**
     * NaN until the first positioning, so the first setButtonX call always proceeds.
     */
    private var buttonX = Float.NaN

    private fun setButtonX(x: Float) {
        if (buttonX == x) return
        buttonX = x
        val t = tween
        // The first call builds the x tween and places the container immediately without
        // animating. Later calls retarget the tween, ending a running one first.
        if (t == null) {
            val t0 = DisplayProperties.xProperty(container)
            t0.setDuration(500)
            container.x = x
            t0.addListener(tweenListener)
            tween = t0
            return
        }
        t.setFloatValues(x)
        if (t.isRunning) {
            t.end()
        }
        t.reset()
    }

    fun setLiveX(x: Int) {
        if (liveX == x) return
        liveX = x
        if (live) {
            setButtonX(x.toFloat())
        }
    }

    fun updateVisibility() {
        // The button is wanted only while the moment is not live and no live transition is pending
        val live = (!screen.view.momentSession.session.moment.isLive()
            && !screen.view.momentSession.momentController.isLiveTransitionPending
            && screen.displayMode != 2
            && !AdsState.rewardGranted)
        // Nothing happens unless the wanted state flips, so repeated moment changes do no work.
        if (this.live == live) return
        this.live = live
        screen.scheduleValidation()
        // After forceUpdate the button is shown or hidden directly and the flag is cleared,
        // leaving x unchanged.
        if (pendingVisibility) {
            button.isVisible = live
            pendingVisibility = false
        } else if (!live) {
            button.setFocusRequested(false)
            setButtonX(normalX.toFloat())
        } else {
            button.setFocusRequested(true)
            // The slide to liveX waits until the button has a parent; a later setLiveX call made
            // while the button is wanted moves it.
            if (button.parent != null) {
                setButtonX(liveX.toFloat())
            }
        }
    }
}
