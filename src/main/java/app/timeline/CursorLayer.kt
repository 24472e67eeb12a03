/*
 * A time bar cursor control built from externally assigned display parts, of which body and dot
 * are placed in an inner container. layoutParts scales and centres the dot on the body, re-adds
 * the parts, recolours them and sizes the control to the body. It runs on stage add, on rebuild
 * and when the highlight changes. Colours come from the stage buffers' minorColor value and are
 * refreshed on every buffer change while the layer is on a stage.
 */
package app.timeline

import config.FeatureFlags
import app.ui.control.RsControl
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class CursorLayer(private val timeBar: TimeBar) : RsControl() {
    /**
     * body and dot are read by layoutParts, so they must be assigned before the layer is added to
     * a stage or rebuilt, or the lateinit access throws.
     */
    lateinit var halo: DisplayObject
    lateinit var dot: DisplayObject
    lateinit var tip: DisplayObject
    lateinit var body: DisplayObject

    private val container = DisplayObjectContainer()

    private var highlighted = false
    private var cursorAlpha = 1f

    init {
        name = "cursor"
        addChild(container)
    }

    fun rebuild() {
        layoutParts()
    }

    private val timeListener = object : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            updateColors()
        }
    }

    private fun updateColors() {
        val baseColor = requireStage().buffers.getInt("minorColor")
        isWorldEnabled

        setColorLight(baseColor)

        if (highlighted) {
            // When highlighted, only the dot takes a fixed colour; the body keeps the base colour
            // in both states.
            dot.color = 0x70a7c3
            body.color = baseColor
        } else {
            dot.color = baseColor
            body.color = baseColor
        }
    }

    private fun layoutParts() {
        // Clearing first lets the set of added parts follow the feature flag on each layout.
        container.removeChildren()

        // The dot gets 60% of the body's scale; for example, a body scale of 1.5 gives a dot scale
        // of 0.9.
        dot.scaleX = body.scaleX * 0.6f
        dot.scaleY = body.scaleY * 0.6f

        // center dot on body
        val width = DisplayUtil.widthOf(body)
        dot.x = width / 2f - DisplayUtil.widthOf(dot) / 2f
        // dot.y is also derived from the body's width; for example, a 40-wide body and a 24-high
        // dot give y = 20 - 12 = 8.
        dot.y = width / 2f - DisplayUtil.heightOf(dot) / 2f

        if (FeatureFlags.isSimpleCursor()) {
            if (highlighted) {
                container.addChild(body)
            } else {
                container.addChild(body)
            }
        } else {
            container.addChild(body)
            container.addChild(dot)
        }

        updateColors()
        // The control's size follows the body's current width and height.
        applySize(DisplayUtil.widthOf(body), DisplayUtil.heightOf(body), false)
        invalidateChildren()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        layoutParts()
        val stage = requireStage()
        // Listening starts only after layoutParts has coloured the parts once, and doStageRemoved
        // removes this same listener instance.
        stage.buffers.changeEvent.addListener(timeListener)
    }

    override fun doStageRemoved() {
        val stage = requireStage()
        stage.buffers.changeEvent.removeListener(timeListener)
        super.doStageRemoved()
    }

    fun setFade(fade: Float) {
        if (cursorAlpha == fade) return
        cursorAlpha = fade
        updateColors()
        // A fade of exactly 0 hides the cursor, and any other value keeps it visible.
        isVisible = fade != 0f
    }

    fun setHighlighted(value: Boolean) {
        if (highlighted == value) return
        highlighted = value
        layoutParts()
    }

    override fun onRedraw() {
        val cursorBody = body
        // Pivots are only updated while the layer is on a stage.
        if (this.stage == null) return
        // The pivot sits at the body's centre, so the cursor is positioned and scaled around that
        // point.
        pivotX = DisplayUtil.widthOf(cursorBody) / 2f
        pivotY = DisplayUtil.heightOf(cursorBody) / 2f
    }
}
