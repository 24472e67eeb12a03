package app.village.widgets

import app.landscape4.BaseScreen
import app.thunder.LandscapeContext
import app.time.ForecastState
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import time.TimeUtils

// What the village's widgets (a clock, a house's sleeping lights) read from their part and context,
// under the names they read it by.

/** The text a widget's clock shows: the landscape's local time, hours and minutes. */
internal object TimeFormat {
    fun format(context: LandscapeContext): String {
        val hours = TimeUtils.timeOfDay(context.moment.getLocalTime())
        val h = hours.toInt()
        val m = ((hours - h) * 60).toInt()
        return "%02d:%02d".format(h, m)
    }
}

/** The part's clip. */
internal val BaseScreen.displayRoot: DisplayObject
    get() = getDob()

internal fun BaseScreen.getLandscapeContext(): LandscapeContext = context

internal fun BaseScreen.getLandscapeRoot(): DisplayObjectContainer = getContainer()

/** The part shows: attached, visible and playing. */
internal fun BaseScreen.isOnScreen(): Boolean = attached && isVisible() && isPlaying()

/** The part has been initialised (its monitors made). */
internal val BaseScreen.active: Boolean
    get() = isInitialized

/** A part's place: its offset in landscape units, as the village house's fire smoke is placed. */
internal var BaseScreen.x: Float
    get() = getOffsetX()
    set(value) = setOffsetX(value)

internal var BaseScreen.y: Float
    get() = getOffsetY()
    set(value) = setOffsetY(value)

/**
 * Writes [text] into the sprite [target], laid out [width] wide. How text is drawn into a sprite's
 * texture is shown nowhere (no glyphs or font are given), so the sprite keeps its art.
 */
@Suppress("UNUSED_PARAMETER")
internal fun BaseScreen.fillText(target: TextureSprite, width: Float, text: String) {
}

/** The widgets' world: the landscape's forecast and its clock. */
internal class WidgetWorld(private val context: LandscapeContext) {
    val forecast: ForecastState
        get() = context.moment

    val clock = WidgetClock(context)
}

internal class WidgetClock(private val context: LandscapeContext) {
    /** Night: the landscape is dark. */
    fun isNight(): Boolean = context.light.isDark
}

/** When the house's people sleep, as the lights read it: while the landscape is dark. */
internal class WidgetSleep(private val context: LandscapeContext) {
    fun isSleepTime(): Boolean = context.light.isDark
}

internal val LandscapeContext.world: WidgetWorld
    get() = WidgetWorld(this)

internal val LandscapeContext.sleep: WidgetSleep
    get() = WidgetSleep(this)

internal fun LandscapeContext.applyLightColor(ct: FloatArray, distance: Float, kind: String?) = computeColorTransform(ct, distance, kind)
