package sky.water

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Stand-in: a layer of animated waves on the water (moon waves, ice), drawn from a wave texture by
 * the engine's renderer, which is not in the project. It keeps its texture and wave settings and
 * the view's enabled and visible state, and draws nothing.
 */
class WaveLayer(val texture: Any?) : DisplayObjectContainer() {
    var effectiveVisible = false
    var density = 0f
    var minScale = 0f
    var maxScale = 0f
    var speed = 0f
    var amplitude = 0f
    var period = 0L
    var minAlpha = 0f
    var maxAlpha = 0f
    var thickness = 0f
    var strength = 0f
    var frequency = 0f
    var length = 0f
    var depth = 0f
    var alphaLevel = 0f
    var layer = 0f
}
