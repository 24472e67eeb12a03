package app.indicators

import app.ui.control.ControlSkinRegistry
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import text.TextField

/**
 * A text message that floats over a screen for a while. start() puts it on [host], centred on
 * (centerX, centerY); it grows from minScale to maxScale over lifetimeMs, then closes: onCloseStart
 * fires, it leaves the host, onFinish fires and it is disposed.
 */
class FloatingMessage(theme: ControlSkinRegistry, private val host: DisplayObjectContainer) : DisplayObjectContainer() {
    val onCloseStart = EventDispatcher<Any?>()
    val onFinish = EventDispatcher<Any?>()
    val textField = TextField(theme.largeFontStyle)
    var centerX = 0f
    var centerY = 0f
    var minScale = 1f
    var maxScale = 1f
    var lifetimeMs = 0L
    private var ageMs = 0L
    private var running = false

    /** Line alignment of the text: 0 left, 1 centre, 2 right. */
    var alignment: Int
        get() = textField.alignment
        set(value) {
            textField.alignment = value
        }

    init {
        addChild(textField)
    }

    fun start() {
        check(!running) { "Already started" }
        running = true
        ageMs = 0L
        textField.x = -textField.width / 2f
        textField.y = -textField.height / 2f
        x = centerX
        y = centerY
        scale = minScale
        host.addChild(this)
    }

    override fun frameUpdate(timeMs: Long) {
        super.frameUpdate(timeMs)
        if (!running) return
        ageMs += timeMs
        if (ageMs < lifetimeMs) {
            scale = minScale + (maxScale - minScale) * ageMs / lifetimeMs
            return
        }
        running = false
        onCloseStart.dispatch(null)
        host.removeChild(this)
        onFinish.dispatch(null)
        dispose()
    }
}
