/*
 * A floating label that fades in and out, positioned above or below a target rectangle and clamped
 * inside the stage. show and hide set hidePending and call updateVisibility, which runs fade; when
 * a fade out ends, the tooltip removes itself from its parent. doStageAdded builds an IconLabel as
 * content from fontStyle and the stored text, starts the optional auto-hide timer, and listens to
 * the anchor's visibility and to pointer motion. doStageRemoved undoes those hooks and dispatches
 * onHide. Both setTooltipSkin and fontStyle must be assigned before the members that read them
 * run.
 */
package rs.lib.mp.ui

import animation.Animator2
import animation.AnimatorListenerAdapter2
import animation.SingleValueAnimator
import app.ui.control.RsControl
import app.property.DisplayProperties.alphaProperty
import kotlin.math.max
import kotlin.math.min
import app.geometry3.HorizontalLayout
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.event.ItemSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import app.actor.FontStyle
import text.LabelFactory
import app.time.Timer

class Tooltip : SkinnedContainer {

    /**
     * Align of tooltip relative to target. Use Align.BOTTOM or Align.TOP
     */
    var align = Align.BOTTOM
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    private lateinit var tooltipSkin: DisplayObject

    private var text: String? = null

    var margin = 8
        set(value) {
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    private var contentLayout: IconLabel? = null

    /**
     * Label style
     */
    lateinit var fontStyle: FontStyle

    /**
     * In unscaled units, multiplied by stage density when used for the label gap and max width.
     */
    private var padding = 8

    private var target: Rectangle? = null
    private var fadeTween: SingleValueAnimator? = null
    private var autoHideTimer: Timer? = null
    private var anchor: RsControl? = null
    private var hidePending = false

    val onHide = EventDispatcher<TooltipEvent>()

    /**
     * Records what triggered the last automatic hide: 1 for the auto-hide timer, 2 for a pointer
     * up.
     */
    var showState: Int = 0

    private var className: String

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Setting visibility directly snaps alpha to 1 or 0; fade uses the super setter so the
            // animation keeps control of alpha.
            super.isVisible = value
            alpha = if (value) 1f else 0f
        }

    private var arrowOffset: Int = 2
    private val animationDuration2: Long = 1000L

    /**
     * -1 means the tooltip doesn't hide automatically.
     */
    var autoHideDelay = -1L

    /**
     * One instance is reused for every onHide dispatch.
     */
    private val hideEvent = TooltipEvent()

    /**
     * Any pointer up on the tooltip hides it.
     */
    private val motionListener = ChangeListener<PointerEvent> { event ->
        if ((event as PointerEvent).isUpAction) {
            showState = 2
            hide()
        }
    }

    private val timerListener = ChangeListener<Any?> { event ->
        showState = 1
        hide()
    }

    private val visibleListener = ChangeListener<Any?> { updateVisibility() }

    constructor(className: String) : super() {
        this.className = className
        isVisible = false
        alpha = 0f
        isInteractive = true
    }

    private fun fade(value: Boolean) {
        // Hiding an already invisible tooltip does nothing. A running tween is ended first, so the
        // new target starts from the current alpha.
        if (!isVisible && !value) return
        val fadeTween = this.fadeTween
        if (fadeTween != null && fadeTween.isRunning) fadeTween.end()
        var fader: SingleValueAnimator? = fadeTween
        if (fader == null) {
            fader = alphaProperty(this)
            fader.setDuration(animationDuration2)
            this.fadeTween = fader
            fader.addListener(object : AnimatorListenerAdapter2() {
                override fun onAnimationEnd(animation: Animator2) {
                    if (!animation.isEnded) {
                        // The base setter is used here so the animated alpha is not overwritten,
                        // and a fully faded tooltip leaves the stage.
                        super@Tooltip.isVisible = alpha != 0f
                        if (!isVisible) removeFromStage()
                    }
                }
            })
        }
        fader.setFloatValue(if (value) 1f else 0f)
        // Visibility is turned on before the fade in so the alpha rise is seen.
        if (value) super.isVisible = true
        fader.reset()
    }

    private fun updateVisibility() {
        // Without an anchor, the target is hidePending. With a hidden anchor, the tooltip is made
        // invisible at once, with no fade and without leaving the stage.
        var value = hidePending
        anchor?.let {
            // if anchor is invisible, hide tooltip
            value = if (hidePending && it.isVisible) true else false
            if (!it.isVisible) {
                fadeTween?.let {
                    if (it.isRunning) it.end()
                }
                isVisible = false
                return
            }
        }
        fade(value)
    }

    private fun removeFromStage() {
        val wasStaged = stage != null
        this.parent?.removeChild(this)
        // When staged, doStageRemoved dispatches onHide.
        if (!wasStaged) onHide.dispatch(hideEvent)
    }

    fun show() {
        hidePending = true
        updateVisibility()
    }

    fun setTextColor(color: Int) {
        tooltipSkin.color = color
    }

    /**
     * Set anchor RsControl - rollover object to show tooltip. If anchor control become invisible, tooltip will be removed from stage
     */
    fun setAnchor(control: RsControl?) {
        // The visibility listener is moved only while staged; otherwise doStageAdded attaches it
        // later.
        if (stage != null) anchor?.onVisibleChange?.remove(visibleListener)
        anchor = control
        if (stage != null && control != null) {
            control.onVisibleChange?.add(visibleListener)
        }
    }

    fun positionAt(rect: Rectangle) {
        target = rect
        // Requires a stage and a tooltip skin. validate() runs first so width and height are
        // current before placement.
        val stage = requireStage()
        val stageScale = stage.buffers.density
        val margin = (margin * stageScale).toInt()
        validate()
        // Example at density 1: rect x 100, width 40, tooltip width 120 gives left = 100 + 20 - 60
        // = 60. A balloon arrow is also cleared by its height plus arrowOffset.
        var left = (rect.x + rect.width / 2f - width / 2f).toInt()
        var top: Int
        val skin = tooltipSkin
        when (align) {
            Align.BOTTOM -> {
                top = (rect.y + rect.height).toInt()
                if (skin is BalloonSkin) {
                    top += (DisplayUtil.heightOf(skin.arrow) + arrowOffset * stageScale).toInt()
                }
            }
            Align.TOP -> {
                top = (rect.y - height).toInt()
                if (skin is BalloonSkin) {
                    top -= (DisplayUtil.heightOf(skin.arrow) + arrowOffset * stageScale).toInt()
                }
            }
            else -> throw Error("Unexpected align=$align")
        }

        // Clamping to the stage edges minus the margin can move the box off centre; the arrow
        // below compensates.
        if (left < margin) left = margin
        val rightMax = (stage.getWidth() - width - margin).toInt()
        if (left > rightMax) left = rightMax
        if (top < margin) top = margin
        val bottomMax = (stage.getHeight() - height - margin).toInt()
        if (top > bottomMax) top = bottomMax

        x = left.toFloat()
        y = top.toFloat()

        if (skin is BalloonSkin) {
            // The arrow points at the rect centre, kept between minOffset and width - minOffset.
            // Example: centre 5 with left clamped to 8 gives 5 - 8 = -3, raised to 20; centre 120
            // with left 60 gives 60.
            val minOffset = 20f * stageScale
            val offsetX0 = rect.x + rect.width / 2f
            val offsetX1 = offsetX0 - left
            val offsetX2 = min(offsetX1, max(0f, width - minOffset))
            val offsetX = max(minOffset, offsetX2)
            skin.setArrowX(offsetX)
            skin.setAlign(align)
        }
    }

    fun setTooltipSkin(value: DisplayObject) {
        tooltipSkin = value
        // The same object becomes the container's default skin, so it is drawn behind the label.
        defaultSkin = value
    }

    fun getTooltipSkin(): DisplayObject {
        return tooltipSkin
    }

    fun setText(value: String?) {
        if (text == value) return
        text = value
        scheduleUpdate()
        // Updates a label that already exists; otherwise the stored text is used when the label is
        // built on staging.
        contentLayout?.setText(text)
    }

    override val skinName: String
        get() = className

    override fun doStageAdded() {
        super.doStageAdded()
        val stageScale = requireStage().buffers.density
        // A new label is built on every staging, and the previous content is replaced through the
        // content setter.
        val field = LabelFactory.create(fontStyle)
        val label = IconLabel(field)
        (label.getLayout() as HorizontalLayout).setGap(padding * stageScale)
        text?.let { label.setText(it) }
        label.validate()
        content = label
        // Example: maxWidth 300, padding 8, density 2 leaves the text 300 - 32 = 268.
        if (!getMaxWidth().isNaN()) label.getTextField().setMaxWidth(getMaxWidth() - padding * 2 * stageScale)
        contentLayout = label
        // -1 disables the timer; otherwise its tick hides the tooltip with showState 1.
        if (autoHideDelay != -1L) {
            val autoHideTimer = Timer(autoHideDelay, 1)
            autoHideTimer.onTick.add(timerListener)
            autoHideTimer.start()
            this.autoHideTimer = autoHideTimer
        }
        anchor?.let {
            it.onVisibleChange?.add(visibleListener)
        }
        onMotion.add(motionListener)
    }

    override fun doStageRemoved() {
        // Hooks added in doStageAdded are removed so a later staging does not register them twice.
        onMotion.remove(motionListener)
        autoHideTimer?.onTick?.remove(timerListener)
        autoHideTimer = null
        fadeTween?.let {
            it.end()
            it.removeAllListeners()
        }
        // Dropping the tween makes the next fade build a fresh one with its end listener.
        fadeTween = null
        super.doStageRemoved()
        anchor?.let { it.onVisibleChange?.remove(visibleListener) }
        // Dispatches onHide, so listeners hear removal however it happened.
        onHide.dispatch(hideEvent)
    }

    fun hide() {
        // With a hidden anchor, the tooltip leaves the stage at once instead of fading out.
        hidePending = false
        anchor?.let {
            if (!it.isVisible) {
                removeFromStage()
                return
            }
        }
        updateVisibility()
    }

    inner class TooltipEvent : ItemSource("RsTooltip") {
        private val ownerRef = this@Tooltip
    }

    companion object Align {
        const val BOTTOM = 4
        const val TOP = 3
    }
}
