/*
 * Moves a Man along Z toward a target Z at speed vz and moves X in proportion, so both targets are
 * reached together. setTargetZ, and setTargetX if wanted, must be called before onStart. onStart
 * uses the target Z to pick direction 3 with the "Back" armature or 4 with "Front". When the
 * target Z is passed, Z is set to the target and the walk finishes. If snapZ is true this check
 * runs on every update; otherwise it runs when the armature's loopComplete event arrives.
 */
package man.script

import app.armature.Armature
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.severe

class WalkBehavior(man: Man) : ManScript(man) {

    private lateinit var armature: Armature
    var snapZ = false
    private var targetZ = Float.NaN
    private var targetX = Float.NaN
    private var startZ = Float.NaN
    private var startX = Float.NaN
    private val loopListener = LoopListener(man, this)

    /**
     * Direction 4 walks toward smaller Z, so it stops once Z drops below the target; any other
     * direction stops once Z rises above it.
     */
    private fun clampZToTarget() {
        if (targetZ.isNaN()) {
            severe("targetZ is Float.NaN")
            return
        }
        when (man.direction) {
            4 -> if (man.worldZ < targetZ) {
                man.worldZ = targetZ
                finish()
            }

            else -> if (man.worldZ > targetZ) {
                man.worldZ = targetZ
                finish()
            }
        }
    }

    private fun clampIfIdle() {
        if (!snapZ) clampZToTarget()

    }

    /**
     * The listener added in onStart is removed here unless the man has already been disposed.
     */
    override fun onEnd() {
        if (man.isDisposed) return
        armature.removeEventListener("loopComplete", loopListener)
    }

    fun setArmatureFlip(flip: Boolean) {
        man.isFlipX = flip
    }

    fun setTargetX(f: Float) {
        targetX = f
    }

    fun setTargetZ(f: Float) {
        targetZ = f
    }
    override fun onStart() {
        // A NaN target Z makes this comparison false, which gives direction 4.
        man.direction = if (targetZ > man.worldZ) 3 else 4
        val s = if (man.direction == 3) {
            "Back"
        } else {
            "Front"
        }
        man.bodyInstance.stop()
        man.bodyInstance.setTrackName("walk")
        armature = man.bodyInstance.getArmature(s)
        startX = man.worldX
        // With no target X set, X stays where it started.
        if (targetX.isNaN()) targetX = startX
        startZ = man.worldZ
        man.bodyInstance.selectArmature(s)
        man.bodyInstance.play()
        armature.addEventListener("loopComplete", loopListener)
    }

    override fun onUpdate(l: Long) {
        // Movement pauses while a press is held on a man marked toHoldOnPress.
        if (!(man.toHoldOnPress && man.isPressed)) {
            man.worldZ += man.vz * l
            // Fraction of the Z distance covered, used to move X in step; e.g. start 0, target 10,
            // at 4 gives 0.4. A walk that starts at its target Z has covered it all.
            val p0 = (if (targetZ == startZ) 1f else (man.worldZ - startZ) / (targetZ - startZ)).coerceAtMost(1f)
            man.worldX = startX + (targetX - startX) * p0
            if (snapZ) clampZToTarget()
        }
    }

    class LoopListener(private val man: Man, private val walk: WalkBehavior) :
        ChangeListener<Event> {
        /**
         * The control point is reported even when the walk is no longer active.
         */
        override fun onEvent(value: Event) {
            man.controlPoint()
            if (!walk.active) return
            walk.clampIfIdle()
            if (walk.active) {
            }
        }

    }

}
