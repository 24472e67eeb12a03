/*
 * Shows a large non-interactive text label that grows and fades in and out over a set duration,
 * driven by a 16 ms timer. Callers set color, alpha, position, scales, alignment and duration,
 * then call start(). start() re-adds the label if needed, fixes its pivot and attaches the tick
 * listener. Each tick turns elapsed time into progress from 0 to 1, derives alpha and scale from
 * it, and fires finishedEvent once when fading out begins. At progress 1, dispose() stops the
 * timer, removes the label and fires shownEvent, and start() can run the animation again.
 */
package app.indicators

import app.ui.control.ControlSkinRegistry
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import text.LabelFactory
import text.TextField
import app.time.Timer
import kotlin.math.max
import kotlin.math.min

class HeroAnimator(theme: ControlSkinRegistry, private val container: DisplayObjectContainer) {
    private val hero: TextField
    private var baseWidth = 0f
    private var baseHeight = 0f
    private var startTime = 0L
    private var lastTime = 0L
    private var progress = 0f
    private var align: Int = 0
    private var fadeOutStarted = false
    private var heroRemoved = false
    private var shownEvent = EventDispatcher<Any?>()
    private var finishedEvent = EventDispatcher<Any?>()
    private var color = 16777215
    private var alpha = 1f
    private var startX = 200f
    private var startY = 200f
    private val ticker = Timer(16)
    private var duration = 1000L
    private var startScale = 1f
    private var endScale = 2f
    private val tickListener: ChangeListener<Timer>

    init {
        val fontStyle = theme.hugeFontStyle
        this.hero = LabelFactory.create(fontStyle)
        this.hero.isInteractive = false
        this.hero.name = "hero"
        this.hero.mode = 1
        this.hero.isVisible = false
        this.hero.setAlign(4)
        this.hero.setText("This is a test")
        this.container.addChild(this.hero)
        this.tickListener = object : ChangeListener<Timer> {
            override fun onEvent(value: Timer) {
                getHero().isVisible = true
                val t = Clock.now()
                startTime = t
                // Progress is the time since lastTime, which start() sets, divided by duration;
                // for example, 250 ms of 1000 ms gives 0.25.
                progress = (t - lastTime).toFloat() / duration
                if (progress > 1f) {
                    progress = 1f
                    // The tick still applies the final frame after teardown, with progress clamped
                    // to 1 so the computed alpha ends at exactly 0.
                    dispose()
                }
                var alphaDelta = 1f
                // Fades in over the first 20 percent: at progress 0.1, alphaDelta = 1 - 0.1/0.2 =
                // 0.5. Between 0.2 and 0.4 it stays at 1.
                if (progress < 0.2f) {
                    alphaDelta = 1 - (0.2f - progress) / 0.2f
                } else if (progress > 0.4f) {
                    if (!fadeOutStarted) {
                        fadeOutStarted = true
                        finishedEvent.dispatch(null)
                    }
                    // Fades out over the last 60 percent: at progress 0.7, alphaDelta = 1 -
                    // 0.3/0.6 = 0.5, falling to 0 at progress 1.
                    alphaDelta =
                        1 - (progress - 0.4f) / (1 - 0.4f)
                }
                // The configured alpha is read on every tick, so setAlpha during a run takes
                // effect on the next frame.
                getHero().alpha = this@HeroAnimator.alpha * max(min(1f, alphaDelta), 0f)
                val scaleDelta = startScale + (endScale - startScale) * progress
                // Scale runs linearly from startScale to endScale and is then multiplied by 0.35;
                // with 1 and 2 at progress 0.5 this gives 1.5 * 0.35 = 0.525.
                val alpha = 0.35f * scaleDelta
                getHero().x = getStartX()
                getHero().y = getStartY()
                getHero().scaleX = alpha
                getHero().scaleY = alpha
            }
        }
    }

    private fun dispose() {
        ticker.onTick.remove(tickListener)
        ticker.stop()
        if (!hero.isDisposed) {
            container.removeChild(hero)
            heroRemoved = true
        }
        shownEvent.dispatch(null)
    }

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setColor(i: Int) {
        color = i
    }

    fun getShownEvent(): EventDispatcher<Any?> {
        return shownEvent
    }

    fun getFinishedEvent(): EventDispatcher<Any?> {
        return finishedEvent
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun getStartX(): Float {
        return startX
    }

    fun setStartX(value: Float) {
        startX = value
    }

    fun getStartY(): Float {
        return startY
    }

    fun setStartY(value: Float) {
        startY = value
    }

    fun getHero(): TextField {
        return hero
    }

    fun setStartScale(value: Float) {
        startScale = value
    }

    fun setEndScale(value: Float) {
        endScale = value
    }

    fun setAlignment(value: Int) {
        align = value
    }

    fun start() {
        fadeOutStarted = false
        // dispose() detaches the label, so a restart must put it back before it is measured.
        if (heroRemoved) {
            this.container.addChild(this.hero)
            heroRemoved = false
        }
        baseWidth = this.hero.width
        baseHeight = this.hero.height
        // Color is applied only here, so setColor takes effect on the next start().
        this.hero.multColor = color
        this.hero.alpha = alpha
        this.hero.pivotX = this.hero.width / 2
        // Alignment 0 pivots at the vertical center, 1 at the top and 2 at the bottom; any other
        // value keeps the previous pivotY.
        when (align) {
            0 -> this.hero.pivotY = this.hero.height / 2
            1 -> this.hero.pivotY = 0f
            2 -> this.hero.pivotY = this.hero.height
        }
        ticker.onTick.add(tickListener)
        startTime = Clock.now()
        lastTime = Clock.now()
        ticker.start()
    }

    fun getAlpha(): Float {
        return alpha
    }

    companion object
}
