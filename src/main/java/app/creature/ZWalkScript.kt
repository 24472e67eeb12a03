/*
 * Moves a creature along x by vx on each update and drives its walk loop through an
 * ArmatureLoopBinding. A set target position picks the direction and stops the walk once passed.
 * The target is checked on every update when loopFlag is set, and otherwise at each loop
 * completion. The script also eases size toward targetX at targetSpeed per millisecond.
 */
package app.creature

import app.armature2.ArmatureLoopBinding

open class ZWalkScript(man: Creature): ActorScript(man) {
    private var targetPosition = Float.NaN

    @JvmField
    var loopFlag = false

    private val loopBinding = ArmatureLoopBinding(man, man.bodyInstance)

    private fun onActivated() {
        updateDirection()
    }

    /**
     * Direction 1 stops when x drops below the target, and any other direction stops when x
     * exceeds it. x is snapped to the target before finishing.
     */
    private fun clampToTarget() {
        if (targetPosition.isNaN()) return
        if (creature.direction == 1) {
            if (creature.worldX < targetPosition) {
                creature.worldX = targetPosition
                finish()
            }
        } else {
            if (creature.worldX > targetPosition) {
                creature.worldX = targetPosition
                finish()
            }
        }
    }

    private fun onLoopComplete(value: Any?) {
        creature.controlPoint()
        if (running.not()) return
        updateMovement()
    }

    private fun updateMovement() {
        if (loopFlag) return
        clampToTarget()
    }

    private fun updateDirection() {
        if (targetPosition.isNaN() == false) {
            // Direction 2 is used when the target lies at a larger x, otherwise direction 1.
            // Velocity is recomputed to match.
            creature.direction = if (targetPosition > creature.worldX) 2 else 1
            creature.updateVelocityX()
        }
    }

    fun setTargetPosition(f: Float) {
        this.targetPosition = f
    }

    override fun onEnd() {
        loopBinding.signals.remove(::onLoopComplete)
        if (isCancelled) return
        loopBinding.setLooping(false)
    }

    override fun onActiveChanged(v: Boolean) {
        if (creature.isDisposed) return
        loopBinding.setLooping(v)
        if (v) {
            onActivated()
        }
    }

    override fun onStart() {
        loopBinding.bindAnimation("Profile")
        loopBinding.setAnimation(0, "walk", true)
        updateDirection()
        loopBinding.setLooping(enabled)
        loopBinding.signals.add(::onLoopComplete)
    }

    override fun onUpdate(dt: Long) {
        // Creatures set to hold on press do not move while they are pressed.
        if (!(creature.toHoldOnPress && creature.isPressed)) {
            val worldX = creature.worldX
            creature.worldX = worldX + creature.vx * dt
            if (!creature.targetX.isNaN()) {
                var k = creature.targetSpeed
                // Here targetX acts as a size target. Size 1, targetX 2, targetSpeed 0.001 and dt
                // 100 give k 0.1 and a new size of 1.1. A step that would reach or pass the target
                // snaps size to it and clears targetX.
                if (creature.size < creature.targetX) {} else k = -k
                k *= dt
                if ((creature.targetX - (creature.size + k)) * k > 0.0f) {
                    creature.setSizeValue(creature.size + k)
                } else {
                    creature.setSizeValue(creature.targetX)
                    creature.targetX = java.lang.Float.NaN
                }
                creature.updateVelocityX()
            }
            if (loopFlag) {
                clampToTarget()
            }
        }
    }

}
