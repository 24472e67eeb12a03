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

    /** The sheet's own sizes and frame width (WaterPart), kept as the other settings. */
    var sheetWidth = 0f
    var sheetHeight = 0f
    var frameWidth = 0f
    var waveHeight = 0f

    @JvmName("assignAmplitude")
    fun setAmplitude(value: Float) {
        amplitude = value
    }

    @JvmName("assignX")
    fun setX(value: Float) {
        x = value
    }

    @JvmName("assignY")
    fun setY(value: Float) {
        y = value
    }

    @JvmName("assignRotation")
    fun setRotation(value: Float) {
        rotation = value
    }

    fun setWidth(value: Float) {
        sheetWidth = value
    }

    fun setHeight(value: Float) {
        sheetHeight = value
    }

    @JvmName("assignFrameWidth")
    fun setFrameWidth(value: Float) {
        frameWidth = value
    }

    @JvmName("assignWaveHeight")
    fun setWaveHeight(value: Float) {
        waveHeight = value
    }

    /** The sheet's opacity is its alpha. */
    fun setOpacity(value: Float) {
        alpha = value
    }
}
