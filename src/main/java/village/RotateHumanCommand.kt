package village

import app.animation.AnimationData
import app.animation.LoadParams
import app.arena.CompassHelper.INSTANCE as CompassHelper
import app.arena.ScriptArenaActor
import app.physics2.Command
import app.util.DirectionUtil
import rs.core.p
import rs.core.severe
import kotlin.math.abs

class RotateHumanCommand(private val angle: Int): ScriptArenaActor("rotate") {

    private var direction: Int = 0

    private fun playRotate180() {
        val s = pack.name + "/" + "rotation" + "/" + "180"
        add(RotateAnimation(s, angle))
        addCallback {
            // The 180 clip does not change the direction field, so it is mirrored once the clip is
            // done.
            actor.direction = DirectionUtil.mirrorDirection(actor.direction)
        }
    }

    private fun queueRotation(a1: Int, a2: Int) {
        require(a1 >= 0)
        require(a2 >= 0)
        require(a1 % 45 == 0)
        require(a2 % 45 == 0)
        val (anim, mirror) = pickRotationAnim(a1, a2)
        if(anim == "0") severe("unexptected angle")
        val s = pack.name + "/" + "rotation" + "/" + anim
        val a = RotateAnimation(s, a2)
        a.setMirror(mirror)
        add(a)
    }


    private fun pickRotationAnim(a1: Int, a2: Int): Pair<String, Boolean> {
        // Maps an angle in 0..359 into -180..179. Example: 270 gives -90 and 180 gives -180.
        val d1 = (a1 + 180) % 360 - 180
        val d2 = (a2 + 180) % 360 - 180
        val d1a = foldAngle(d1)
        val d2a = foldAngle(d2)

        // Both folded angles are non-negative, so the larger one names the clip. When rotating
        // back toward the smaller angle, the same clip is played mirrored.
        if(d1a >= 0 && d2a >= 0) {
            if(d2a > d1a) {
                return Pair("$d2a", false)
            } else {
                return Pair("$d1a", true)
            }
        }
        // One folded angle is positive and the other negative, which no single clip covers.
        if(d1a>0 || d2a>0) {
            throw IllegalStateException("e");
        }
        if(d2a < d1a) {
            return Pair("from_${-d2a}", false)
        }
        return Pair("from_${-d1a}", true)
    }

    private val pack: LoadParams
        get() = checkNotNull(arenaActor.poseSet)

    private val settings: LoadParams.Settings2
        get() {
            return checkNotNull(pack.settings)
        }

    /**
     * Folds angles behind the actor onto the front half: -135 gives -45, 135 gives 45, -180 gives
     * 0.
     */
    private fun foldAngle(i: Int): Int {
        return if(i < -90)  {
            abs(i) - 180
        } else if(i > 90) {
            180 - abs(i)
        } else {
            i
        }
    }

    val human: Human
        get() = actor as Human

    override fun onExit() {
        p("rotation.doFinish(), angle=${angle}")
        // Leaves the actor standing at the requested angle even if the queued clips were cut
        // short.
        human.setStand(angle)
    }

    override fun onUpdate() {
        val a1 = (human.skin2 + 360) % 360
        val a2 = (angle + 360) % 360
        require(a1 >= 0)
        require(a2 >= 0)
        require(angle % 45 == 0)
        require(a1 % 45 == 0)
        if (a1 == a2) {
            complete()
            return
        }

        p("CommandHumanRotate from $a1 to $a2")
        // Two angles that are each 0 or 180 but differ are exactly opposite, so a single 180 clip
        // handles the turn.
        if (a1 % 180 == 0 && a2 % 180 == 0) {
            playRotate180()
            complete()
            return
        }
        if(settings.isEnabled() || (CompassHelper.normalizeAngle(a1) == CompassHelper.normalizeAngle(a2)
            && !CompassHelper.isVertical(a2))) {
            var mCur = a1
            // With no preset direction, steps go the short way round. Example: 315 to 45 gives
            // step +1, passing through 0.
            val step = if (direction == 0) {
                if ((mCur < a2 && a2 - mCur < 180) || (mCur > a2 && mCur - a2 > 180)) 1 else -1
            } else {
                direction
            }
            // The loop is capped at 10 steps of 45 degrees. Any turn needs at most 4 such steps,
            // so it stops well before the cap.
            for (i in 1..10) {
                val a = (mCur + (step * 45) + 360) % 360
                queueRotation(mCur, a)
                if (a == a2) break
                mCur = a
            }
        } else {

            val mCur = a1
            // Rounds to the nearest 0 or 180, with ties going up. Example: 135 gives 180 and 45
            // gives 0. The actor turns to that angle first, then plays the 180 clip.
            val midAngle = (mCur + 45) % 360 / 180 * 180
            if(mCur != midAngle) {
                queueRotation(mCur, midAngle)
            }
            playRotate180()
            val a2x = (midAngle + 180) % 360
            // After the 180 clip, a target on a 90-degree multiple needs no further turn. Any
            // other target must lie 45 degrees away.
            if(a2x != a2 && a2 % 90 != 0) {
                if(abs(CompassHelper.angleDifference(a2x, a2)) != 45) {
                    check(false)
                }
                queueRotation(a2x, a2)
            }
        }
        complete()
    }

    inner class RotateAnimation(private val animName: String, private val angle: Int): Command() {
        override fun getName(): String {
            return "rotate"
        }

        private var mirror = false
        override fun onStart() {
            val entry = script.animationState.setAnimation(0, AnimationData(animName, false, false, mirror))
            // With no track entry there is no completion callback, so the command ends right away
            // rather than hanging.
            if(entry != null) {
                entry.runOnComplete {
                    onEnd()
                }
            } else {
                onEnd()
            }
        }
        fun setMirror(mirror: Boolean) {
            this.mirror = mirror
        }
    }
}
