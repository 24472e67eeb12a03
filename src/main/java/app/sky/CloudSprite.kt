/*
 * Animates a sprite over a cloud for a fixed lifetime, driven by a timer of 1000/15 ms (about 66
 * ms) that calls update on each tick. update sets alpha, scale, a gentle rocking rotation and a
 * small vertical bob. The clip fades in over the cloud image during the first 2000 ms and holds
 * until 30000 ms, then fades back out over 2000 ms. After that the sprite disposes itself, which
 * stops the timer and clears the cloud's sprite so the cloud can be picked again.
 */
package app.sky

import app.color.ColorVectors
import report.ErrorReporter
import app.time.Timer
import app.util.Clock
import app.util.GuideGate
import kotlin.math.PI
import kotlin.math.sin
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip

class CloudSprite: DisplayObjectContainer {
    private val cloud: Cloud
    private var startTime: Long
    private val timer: Timer
    private var currentTime: Long = -1
    val clipSet: MovieClip
    private var flipX = false
    private var flipY = false
    private val durationTime: Float
    private val colorTransform: FloatArray = ColorVectors.createVector()
    private val clipHeight: Float
    private val clipWidth: Float
    private var rotationAmplitude: Float

    constructor(cloud: Cloud, clipSet: MovieClip) {
        this.cloud = cloud
        this.durationTime = 1000f * 30

        this.timer = Timer(1000L / 15).apply {
            this.onTick.add(this@CloudSprite.tickListener)
        }

        this.clipSet = clipSet
        this.addChild(clipSet)
        // Dividing by the clip's scale keeps its unscaled size, which update uses for the scale
        // and the pivot.
        clipWidth = clipSet.width / clipSet.scaleX
        clipHeight = clipSet.height / clipSet.scaleY
        var spread = cloud.getAngle()
        // The angle is raised to at least 40, so the swing amplitude is at least 2 degrees; an
        // angle of 60 gives 3.
        if (spread < 40) spread = 40f
        rotationAmplitude = spread / 20f
        timer.start()
        startTime = Clock.now()
    }

    override fun doDispose() {
        timer.stop()
        timer.onTick.remove(this.tickListener)
        cloud.setCloudSprite(null)
    }

    private fun update() {
        if (isDisposed) return
        val currentTime = Clock.now()
        this.currentTime = currentTime - startTime
        updateAlpha()

        val scaleX = if (flipX) -1f else 1f
        val scaleY = if (flipY) -1f else 1f
        // Both axes share the factor from image height to clip height, negated on a flipped axis.
        val scale = cloud.image.getHeight() / clipHeight
        this.scaleX = scaleX * scale
        this.scaleY = scaleY * scale
        this.pivotX = clipWidth / 2f
        this.pivotY = clipHeight / 2f
        val x = clipWidth / 2f
        val y = clipHeight / 2f
        // Swings by the amplitude in degrees along the sine of elapsed seconds, converted to
        // radians; with the pivot at the clip centre, the sprite rocks about its middle.
        this.rotation = ((rotationAmplitude * sin((this.currentTime / 1000f).toDouble())).toFloat() * PI / 180f).toFloat()
        // Bobs 2 units up and down around the centre at twice the rate of the swing.
        val y1 = y + (2f * sin((this.currentTime * 2f / 1000f).toDouble())).toFloat()
        this.x = x
        this.y = y1
    }

    fun updateAlpha() {
        if (this.currentTime < 2000) {
            this.clipSet.isVisible = true
            val publicAlpha = GuideGate.map(this.currentTime.toFloat(), 0f, 2000.0f, 0f, 1f)
            this.clipSet.alpha = publicAlpha
            this.cloud.image.setAlpha(1 - publicAlpha)
        } else if (this.currentTime > durationTime) {
            if ((this.currentTime - durationTime) < 2000) {

                val publicAlpha = GuideGate.map(this.currentTime - durationTime, 0f, 2000.0f, 0f, 1f)
                this.clipSet.alpha = 1 - publicAlpha
                this.cloud.image.setAlpha(publicAlpha)
            }
            else  {
                this.cloud.image.setAlpha(1f)
                ErrorReporter.log("disposed", this.isDisposed)
                if (!this.isDisposed) {
                    this.dispose()
                }
            }
        } else {
            this.clipSet.setColorTransform(this.colorTransform)
            this.cloud.image.setAlpha(0f)
        }
    }

    fun setFlipX(value: Boolean) {
        flipX = value
    }

    private val tickListener: ChangeListener<Timer> = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
                this@CloudSprite.update()
        }
    }
}
