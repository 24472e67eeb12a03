/*
 * Shows a pointing tooltip guide next to a button and removes it again. show() registers the guide
 * on the button, redirects the button's click to run the action and hide, and subscribes to layer,
 * touch and resize events. hide() restores the click, disposes the tooltip, removes those
 * subscriptions and dispatches a ButtonGuideEvent with the reason: 1 for dismissal, 2 after the
 * action ran. Both fields are lateinit, so setLabelText must come before show, and show before
 * dismiss.
 */
package header

import app.devtools.LandscapeButton
import app.devtools.LandscapeHud
import app.geometry.Vec2
import i18n.Localizer
import config.FeatureFlags
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.Tooltip

class PopupMenu(private val button: LandscapeButton, private val action: (() -> Unit)?) {
    private lateinit var labelText: String
    private lateinit var tooltip: Tooltip
    private var listening = false

    @JvmField
    var mode: Int = 1
    @JvmField
    var events: EventDispatcher<ButtonGuideEvent> = EventDispatcher<ButtonGuideEvent>()

    private val tooltipListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // Registered with addOnce; dismisses the guide when the tooltip reports showState 2 as
            // it hides.
            if (tooltip.showState == 2) {
                dismiss()
            }
        }
    }

    private val actionListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            // Touches on the button itself are ignored here.
            if ((value as PointerEvent).target == button) {
                return
            }
            val stage = getTargetLayer().requireStage()
            // Unsubscribes first, so only the first outside touch is handled.
            if (listening) {
                stage.eventDispatcher.getTouchDispatcher().remove(this)
                listening = false
            }
            when (mode) {
                1 -> dismiss()
                2 -> tooltip.isVisible = false
                else -> throw RuntimeException("Unexpected action")
            }
        }
    }

    private val layoutListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // The tooltip is hidden only on a phone in landscape; otherwise it is repositioned
            // next to the button.
            val isPortrait = tooltip.requireStage().isPortrait || !FeatureFlags.isPhone
            tooltip.isVisible = isPortrait
            if (isPortrait) {
                tooltip.positionAt(computeBounds())
            }
        }
    }

    private val pointerListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            tooltip.positionAt(computeBounds())
        }
    }

    private val dismissAction: () -> Unit = { runAction() }

    fun dismiss() {
        hide(1)
    }

    fun setLabelText(text: String) {
        labelText = text
    }

    fun show() {
        // Any other guide on the same button is dismissed first, so the button holds only one
        // guide.
        button.getGuideController()?.dismiss()
        button.setGuideController(this)
        button.onClickFallback = dismissAction
        button.showGuideOverlay()
        getTargetLayer().changeEvent.add(pointerListener)
        val targetStage = getTargetLayer()
        val stage = targetStage.requireStage()
        val scale = stage.buffers.density

        val tip = Tooltip("pointed")
        tip.onHide.addOnce(tooltipListener)
        tip.setMaxWidth(scale * 300.0f)
        tip.setText(Localizer.translate(labelText))
        tooltip = tip
        targetStage.addChild(tip)

        val bounds = computeBounds()
        tooltip.positionAt(bounds)

        // On a phone in landscape the tooltip is hidden, not shown, matching layoutListener,
        // which keeps it hidden there.
        if (!stage.isPortrait && FeatureFlags.isPhone) {
            tooltip.hide()
        } else {
            tooltip.show()
        }

        listening = true
        stage.eventDispatcher.getTouchDispatcher().add(actionListener)
        stage.sizeChanged.add(layoutListener)
    }

    private fun hide(reason: Int) {
        // Restores the button's own click action in place of dismissAction.
        button.onClickFallback = { button.onClickAction() }
        button.hideGuideOverlay()
        tooltip.dispose()

        if (listening) {
            getTargetLayer().requireStage().eventDispatcher.getTouchDispatcher().remove(actionListener)
            listening = false
        }

        getTargetLayer().changeEvent.remove(pointerListener)
        getTargetLayer().requireStage().sizeChanged.remove(layoutListener)
        button.setGuideController(null)
        events.dispatch(ButtonGuideEvent(this, reason))
    }

    private fun getTargetLayer(): LandscapeHud = button.getView().screen

    private fun computeBounds(): Rectangle {
        val point = Vec2()
        button.localToGlobal(point, point)
        val rect = Rectangle(point.coords[0], point.coords[1], button.width, button.height)
        // Pins the right edge at zero when the button lies fully left of it: width 50 at x -200
        // gives x -50.
        if (rect.x + rect.width < 0.0f) {
            rect.x = 0 - rect.width
        }
        // If the bounds lie fully above zero, the bottom edge is pinned to zero: height 40 at y
        // -100 gives y -40.
        if (rect.y + rect.height < 0.0f) {
            rect.y = 0 - rect.height
        }
        return rect
    }

    private fun runAction() {
        val callback = action
        // A supplied action replaces the button's own click action. Either way the guide then
        // hides with reason 2.
        if (callback != null) {
            callback.invoke()
        } else {
            button.onClickAction.invoke()
        }
        hide(2)
    }

    class ButtonGuideEvent(val controller: PopupMenu, val action: Int) : Event("buttonGuide")

    companion object
}
