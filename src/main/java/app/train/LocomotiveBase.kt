/*
 * Gives locomotives an engine loop sound and a horn on top of the wagon behaviour. The loop is
 * created lazily from the subclass's path and volume, unpaused when play starts and disposed with
 * the actor. Each tick pans it by the train's screen position and sets its volume from speed and
 * how far the train has entered or left the view. A turnaround may arm a horn that sounds once
 * when the train crosses the middle of the view.
 */
package app.train

import app.landscape4.LandscapeView
import app.random.RandomSource
import app.sound.SoundInstance
import app.sound.SoundPool2
import app.util.GuideGate
import math.range.NumericRangeBase
import rs.lib.mp.pixi.DisplayObject
import app.train.Train as ArenaLandscape
import app.train.Wagon as ActorSlot

abstract class LocomotiveBase(
    train: ArenaLandscape,
    landscapeView: LandscapeView,
    dob: DisplayObject
) :
    ActorSlot(train, landscapeView, dob) {
    /**
     * NaN means no horn is pending; otherwise it holds the x at which the next horn sounds.
     */
    private var reverseX = Float.NaN

    /**
     * The sound track is only created on first access, after the subclass's sound path and volume
     * are set.
     */
    private val soundTrackLazy: SoundInstance by lazy { createSoundTrack(this.landscapeView, this) }

    protected abstract val loopVolume: Float
    protected abstract val loopSoundPath: String
    protected abstract val hornVolume: Float
    protected abstract val hornSoundPath: String

    private fun createSoundTrack(
        landscapeView: LandscapeView,
        locomotiveBase: LocomotiveBase
    ): SoundInstance {
        val item = SoundPool2.Companion.createSound(
            landscapeView.context.soundManager, locomotiveBase.loopSoundPath
        )
        item.setVolume(locomotiveBase.loopVolume)
        return item
    }

    private fun getSoundTrack(): SoundInstance {
        return this.soundTrackLazy
    }

    private fun computeSpeedFactor(): Float {
        // Speeds from 0 up to 0.2 × the scale factor are mapped onto a loudness factor of 0 to 1.
        val beginRange = landscapeView.getScaleFactor() * 0.2F
        val volumeCoefficient =
            GuideGate.map(train.vx, 0f, beginRange, 0f, 1f)
        return volumeCoefficient
    }

    private fun playHorn() {
        train.playSound(hornSoundPath, hornVolume)
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            super.isPlay = value
            // Pan and volume are set before unpausing so the loop starts at the train's current
            // position.
            if (value) updateSoundPosition()
            val item = getSoundTrack()
            item.setPaused(!value)
            if (value) item.onStart()
        }

    private fun updateSoundPosition(): kotlin.Float {
        val pan = train.screenX / landscapeView.width2 * 2 - 1
        // Pan is clamped to -1..1 because the train can be off screen on either side.
        getSoundTrack().setPan(minOf(1F, maxOf(-1F, pan)))
        val baseVolume = loopVolume * computeSpeedFactor()
        val x = train.x
        // Fade in while entering on the left, fade out while leaving on the right
        var volume = GuideGate.map(x, 0 - train.getLength(), 0f, 0f, baseVolume)
        var w = landscapeView.width2.toFloat()
        volume = GuideGate.map(x, w, w + train.getLength(), volume, 0f)
        getSoundTrack().setVolume(volume)
        return x
    }

    override fun doDispose() {
        super.doDispose()
        getSoundTrack().dispose()
    }

    override fun maybeTurnAround() {
        super.maybeTurnAround()
        // One turnaround in five, on average, arms a horn at half of width2.
        if (RandomSource.Default.nextFloat() < 0.2) {
            reverseX = landscapeView.width2 / 2F
        }
    }

    override fun tick(dt: Long) {
        val x = updateSoundPosition()
        // The horn fires once x has passed reverseX in the direction of travel, then disarms, so
        // it sounds once per arming.
        if (!reverseX.isNaN() && (x - reverseX) * train.directionSign > 0) {
            reverseX = Float.NaN
            playHorn()
        }
        super.tick(dt)
    }

    override fun onTap() {
        playHorn()
    }
}
