/*
 * Shows a tooltip pinned to a button supplied by a subclass once the guide's timer fires, and
 * removes it when the guide finishes. Launch logs the optional analytics event and posts tooltip
 * creation to the GL thread, where showTooltip highlights the button, builds and positions the
 * tooltip and registers four listeners. setupTooltip, also posted to the GL thread, removes those
 * listeners, ends the highlight and disposes the tooltip. Hiding the tooltip ends the guide: the
 * hide listener records the hint when the tooltip had been shown, then dismisses the guide on the
 * main thread.
 */
package tutorial

import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.control.RsButton
import app.geometry.Vec2
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.Tooltip
import app.util.Clock
import analytics.Analytics
import yo.core.options.AppOptions

abstract class AnchoredTooltipTask(host: GuideController) : TimedGuide(host) {
    /**
     * Becomes true on the first touch event the stage dispatches while the tooltip is attached.
     */
    protected var shown = false
    var text: String? = null
        set(value) {
            field = value
        }
    /**
     * Guide key handed to AppOptions.markGuideShown after the tooltip was actually shown; null
     * skips the marking.
     */
    var hint: String? = null
        set(value) {
            field = value
        }
    /**
     * Analytics event name logged once at launch; null logs nothing.
     */
    var analyticsEvent: String? = null
        set(value) {
            field = value
        }

    protected abstract fun anchorButton(): RsButton
    /**
     * Created only in showTooltip, so cleanup checks isInitialized because the guide can finish
     * before the tooltip exists.
     */
    protected lateinit var tooltip: Tooltip

    /**
     * True when the guide was launched more than 5 seconds ago.
     */
    fun canShow() = isLaunched() && Clock.now() - getLaunchTime() > 5000

    override fun onTimerLaunched() {
        val event = analyticsEvent
        if (event != null) {
            Analytics.logEvent(event, null)
        }

        // onAttached re-checks finished because the guide may end before this posted task runs.
        window.glThreadController.post { this.onAttached() }
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()

        // Cleanup runs on the GL thread, the same thread that builds the tooltip.
        window.glThreadController.post { this.setupTooltip() }
    }

    private fun onAttached() {
        if (finished) return
        showTooltip()
    }

    private fun setupTooltip() {
        // Nothing to undo if the guide finished before showTooltip ran.
        if (!this::tooltip.isInitialized) return

        val hud = getOverlay()
        val button = anchorButton()

        // Removes exactly the listeners showTooltip added, so the button, HUD and stage keep no
        // reference back to this guide.
        button.clicked.remove(skinListener)
        (button.defaultSkin as AlphaSkin).stopHighlight()
        hud.changeEvent.remove(positionListener)
        hud.stage?.eventDispatcher?.getTouchDispatcher()?.remove(stageSizeListener)

        tooltip.onHide.remove(visibilityListener)
        tooltip.dispose()
    }

    private fun showTooltip() {
        val hud = getOverlay()
        val stage = hud.requireStage()

        // Density scales the 250 max width, e.g. density 2 gives a max width of 500.
        val uiScale = hud.view.stage.buffers.density
        val button = anchorButton()

        (button.defaultSkin as AlphaSkin).startHighlight()

        tooltip = Tooltip("pointed")
        // addOnce: the hide handler runs at most once, since it dismisses the guide.
        tooltip.onHide.addOnce(visibilityListener)
        tooltip.setText(text)

        // Once the tooltip hides itself after this delay, visibilityListener fires and the guide
        // is dismissed.
        tooltip.autoHideDelay = 10000
        tooltip.setMaxWidth(uiScale * 250.0f)
        tooltip.setAnchor(button)
        tooltip.show()
        hud.addChild(tooltip)

        // Positioned from the button's global bounds after the tooltip joins the HUD;
        // positionListener repeats this on every HUD change.
        val bounds = button.getBounds()
        tooltip.positionAt(bounds)

        button.clicked.add(skinListener)
        hud.changeEvent.add(positionListener)

        stage.eventDispatcher.getTouchDispatcher().add(stageSizeListener)
    }

    /**
     * Builds the button's rectangle from its local origin mapped through localToGlobal plus its
     * width and height. A button fully left of the screen is clamped to sit just off the left
     * edge, e.g. x=-300, width 80 becomes x=-80.
     */
    private fun RsButton.getBounds(): Rectangle {
        val button = this

        val p = Vec2(0f, 0f)
        button.localToGlobal(p, p)
        val result = Rectangle(p.values[0], p.values[1], button.width, button.height)
        if (result.x + result.width < 0) {
            result.x = 0 - result.width
        }

        // A button fully above the screen is clamped to sit just off the top edge, e.g. y=-300,
        // height 40 becomes y=-40.
        if (result.y + result.height < 0) {
            result.y = 0 - result.height
        }

        return result
    }

    /**
     * A click on the anchor button hides the tooltip, which through visibilityListener ends the
     * guide.
     */
    private val skinListener = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            tooltip.hide()
        }
    }

    private val positionListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            val button = anchorButton()
            val bounds = button.getBounds()
            // Skips repositioning once the tooltip is no longer on a stage.
            if (tooltip.stage != null) {
                tooltip.positionAt(bounds)
            }
        }
    }

    private val visibilityListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // showState is read before posting, so the main-thread task sees the state at hide
            // time; the hint is recorded only when it equals 2.
            val shown = tooltip.showState == 2
            Clock.mainThread().post {
                if (shown) {
                    val hint = hint
                    if (hint != null) {
                        AppOptions.markGuideShown(hint)
                    }
                }

                // The active check avoids dismissing a guide that already ended another way.
                if (active) {
                    dismiss()
                }
            }
        }
    }

    private val stageSizeListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            shown = true
        }
    }
}
