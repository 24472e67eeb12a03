package seasons

import app.geometry.Vec2
import app.landscape4.BaseScreen
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape part drawn by the clips found at its name in the landscape's content (HedgeRow's base):
 * its [requireView] is that clip, ready ([contentReady]) once found. Its layout is its place on the
 * view, asked for with [requestLayout] and applied by [validateLayout].
 */
open class SpriteScreen(name: String?) : BaseScreen(name) {
    private var layoutRequested = false

    val contentReady: Boolean
        get() = dob != null

    fun requireView(): DisplayObjectContainer = getDob() as DisplayObjectContainer

    fun landscapeView(): LandscapeView = landscapeView

    fun isPlayingState(): Boolean = isPlaying()

    /** The part's depth, by which the view pans it. */
    fun offset(): Float = computePseudoZ()

    fun requestLayout() {
        layoutRequested = true
    }

    fun validateLayout() {
        if (!layoutRequested || !attached || dob == null) return
        layoutRequested = false
        updatePosition()
    }
}

/** The view's pan at a depth (SpriteScreen's place). */
internal fun LandscapeView.pan(depth: Float): Vec2 = getPanOffset(depth)

/** Where the view's ground line is: the landscape's horizon in the view's units. */
internal fun LandscapeView.groundY(): Float = horizonHeight.toFloat()

/** The landscape's info (its manifest); a shown landscape has one. */
internal fun LandscapeView2.landscapeInfo(): LandscapeInfo = checkNotNull(getInfo())

/** 1 portrait, 2 landscape, as the manifest's orientation infos are keyed. */
internal fun LandscapeView2.orientation(): Int = getOrientation()

internal fun Vec2.components(): FloatArray = components

internal fun rs.lib.mp.pixi.DisplayObject.setScale(value: Float) {
    scale = value
}
