/*
 * Rocks a creature around a pivot while moving worldY toward limitY, then restores its rotation.
 * onStart installs a custom transform matrix and marks the creature as rotating. onUpdate rebuilds
 * that matrix every frame, and onEnd clears both the matrix and the rotating flag.
 */
package app.creature

import rs.lib.mp.pixi.Matrix2

class CreatureRotateScript(creature: Creature, private val limitY: Float): ActorScript(creature) {
    private var time = 0f
    private var angle = 0f
    private var savedRotation = Float.NaN


    private fun applyRotation() {
        // The pivot sits movementBehavior's y above the creature's pivotY. The matrix is scaled,
        // shifted to the pivot, rotated, shifted back, and then moved to the screen position.
        val pivotY = creature.movementBehavior.components[1] - creature.pivotY
        val matrix = creature.customTransform ?: throw IllegalStateException("Required value was null.")
        val t = Matrix2
        t.setIdentity(matrix)
        t.scale(matrix, creature.scaleX, creature.scaleY)
        t.translate(matrix, 0.0f, -pivotY)
        t.rotate(matrix, Math.sin(angle.toDouble()).toFloat(), Math.cos(angle.toDouble()).toFloat())
        t.translate(matrix, 0.0f, pivotY)
        t.translate(matrix, creature.screenX, creature.screenY)
        creature.customTransformUpdated()
    }

    override fun onEnd() {
        creature.setRotating(false)
        creature.customTransform = null
        creature.rotation = savedRotation
    }

    override fun onStart() {
        val animationState = checkNotNull(creature.bodyInstance.currentArmature).animationState
        savedRotation = creature.rotation
        creature.customTransform = Matrix2.create()
        animationState.setAnimation("default")
        creature.setRotating(true)
        applyRotation()
    }

    override fun onUpdate(dt: Long) {
        time += (dt * Math.PI / 1000 % Math.PI).toFloat()
        // The swing is sin(time) times 5 degrees, which keeps it within about ±0.087 radians. time
        // grows by π per second of dt, so dt 16 adds about 0.05.
        angle = (Math.sin(time.toDouble()).toFloat() * 5 * Math.PI / 180f).toFloat()
        applyRotation()
        val sign = if (creature.projector != null) -1f else 1f
        // With a projector, worldY falls; without one, it rises. Either way it moves at 160 ×
        // speedFactor per second. The step that crosses limitY is snapped to it and finishes the
        // script.
        val newY = creature.worldY + 160 * sign * creature.speedFactor * dt / 1000f
        val reachedLimit = (sign < 0.0f) == (newY < limitY)
        creature.worldY = if (reachedLimit) limitY else newY
        if (creature.isLocked()) {
            val wind = creature.landscapeView.context.windSpeed()
            // Edge-locked creatures drift with the wind by 0.4 × wind² per second, keeping the
            // wind's sign. For example, wind -5 over dt 16 shifts x by -0.16.
            var windShift = wind * wind * 0.4f * dt / 1000
            if (wind < 0) windShift = -windShift
            creature.worldX = creature.worldX + windShift
        }
        if (reachedLimit) {
            finish()
        }
    }
}
