/*
 * Moves a PhysicsActor horizontally at its vx and finishes once it passes either bound, clamping
 * it to that edge. onStart turns startX and endX into widened world bounds. While a sound is
 * attached, onUpdate fades its volume near both ends and pans it by screen position. Finishing
 * stops, pauses and drops the sound.
 */
package rs.lib.mp.gl.actor

import app.sound.SoundInstance

/**
 * auto stops when actor gets out of bounds
 */
open class HorizontalBoundsScript : Actor2dScript {
    @JvmField
    var startX = 0f
    @JvmField
    var sound: SoundInstance? = null
    @JvmField
    var fadeLength = 0f
    private var minX = 0f
    private var maxX = 0f
    @JvmField
    var endX = 100f
    @JvmField
    var screenWidth = Float.NaN
    @JvmField
    var maxVolume = 1f

    constructor(actor: PhysicsActor) : super(actor)

    /**
     * Volume ramps over fadeLength from each end. With startX 0, endX 100 and fadeLength 20,
     * screenX 10 gives 10/20 = 0.5, screenX 90 gives (100-90)/20 = 0.5 and screenX 50 gives 1. The
     * result is then scaled by maxVolume.
     */
    private fun updateSound() {
        var dx: Float
        var volumeFactor: Float
        dx = if (this.getActor().screenX - this.startX > this.fadeLength) {
            this.endX - this.getActor().screenX
        } else {
            this.getActor().screenX - this.startX
        }
        volumeFactor = if (dx < this.fadeLength) {
            dx / this.fadeLength
        } else {
            1.0F
        }
        // Maps screenX across screenWidth to -1..1; for example, 50 of 200 gives -0.5. A NaN
        // screenWidth keeps the pan at 0.
        val pan: Float = if (!this.screenWidth.isNaN()) {
            this.getActor().screenX / this.screenWidth * 2.0f - 1.0f
        } else {
            0.0f
        }
        volumeFactor *= this.maxVolume
        if (this.sound != null) {
            (this.sound as SoundInstance).setPan(pan)
        }

        if (this.sound != null) {
            (this.sound as SoundInstance).setVolume(volumeFactor)
        }
    }

    protected fun getMinX(): Float {
        return this.minX
    }

    protected fun getMaxX(): Float {
        return this.maxX
    }

    override fun onFinish(): Unit {
        if (this.sound != null) {
            (this.sound as SoundInstance).onStop()
            (this.sound as SoundInstance).setPaused(true)
        }

        this.sound = null
    }

    override fun onPausedChanged(value: Boolean): Unit {
        super.onPausedChanged(value)
        if (this.sound != null) {
            (this.sound as SoundInstance).setPaused(!value)
        }
    }

    override fun onStart(): Unit {
        val projection = this.getActor().projector
        val startX = this.startX
        this.minX = this.startX
        this.maxX = this.endX
        // With a projector, startX and endX are screen values converted to world x at the actor's
        // worldZ; without one, they are used as world x directly.
        if (projection != null) {
            this.minX = projection.toWorldX(startX, this.getActor().worldZ)
            this.maxX = projection.toWorldX(this.maxX, this.getActor().worldZ)
        }

        // widen the bounds by half the actor width on each side
        this.minX = this.minX - this.getActor().width / 2.0f
        this.maxX += this.getActor().width / 2.0f
        if (this.sound != null) {
            (this.sound as SoundInstance).setPaused(!this.isActive)
            (this.sound as SoundInstance).onStart()
        }
    }

    override fun onUpdate(dt: Long) {
        // dt is in milliseconds: vx 50 with dt 20 moves 1 unit. Only the bound in the direction of
        // travel is checked.
        val dx = this.getActor().vx * dt / 1000.0f
        val x = this.getActor().worldX + dx
        if (dx > 0.0f) {
            if (x > this.maxX) {
                this.getActor().worldX = maxX
                this.finish()
                return
            }
        } else if (x < minX) {
            this.getActor().worldX = minX
            this.finish()
            return
        }

        this.getActor().worldX = x
        if (this.sound != null) {
            this.updateSound()
        }
    }
}
