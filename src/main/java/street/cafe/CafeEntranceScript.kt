/*
 * Moves a man between the street and a cafe chair in two phases joined by a 500 ms pause in
 * onUpdate. In mode 3 he walks to the chair; after the pause he takes its screen position and
 * finishes, and onStop starts CafeSitScript unless the run was cancelled. In mode 4 he starts at
 * the chair; after the pause he walks to the street's centre line, and on arrival he frees the
 * chair and becomes movable again.
 */
package street.cafe

import man.script.Man
import man.script.ManScript
import man.script.WalkBehavior
import rs.core.event.ChangeListener
import rs.core.severe
import script2.Script
import galvira.Street

// mode 3 walks the man to the chair and seats him, mode 4 starts at the chair and walks away
class CafeEntranceScript(
    man: Man,
    private val chair: CafeChair,
    private val mode: Int
) : ManScript(man) {
    private var step = 0
    private lateinit var walkScript: Script
    private var delay = -1L

    /**
     * The listener unhooks itself first, so each walk's finish is handled once. A cancelled walk
     * leaves chair and man as they are. In mode 3, arrival starts the pause with the man facing
     * the chair's direction.
     */
    private val walkListener = object : ChangeListener<Script> {
        override fun onEvent(value: Script) {
            walkScript.onFinish.remove(this)

            if (walkScript.isCancelled) {
                return
            }

            if (mode == 3) {
                step = 2
                delay = 500
                man.bodyInstance.selectArmature("Profile")
                val armature = man.bodyInstance.currentArmature ?: throw IllegalStateException("Required value was null.")
                val track = armature.animationState
                man.bodyInstance.stop()
                track.setAnimation("walk")
                man.direction = chair.direction

                return
            }

            if (!chair.isEnabled2) {
                severe("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy")
            }

            chair.isEnabled2 = false
            man.setCafeVisitor(false)
            man.setMovable(true)

            finish()
        }
    }

    override fun onStart() {
        if (mode == 3) {
            if (chair.isEnabled2) {
                severe("ManCafeEntranceScript.doStart(), the chair is busy")
            }

            // The chair is marked busy from the start of the walk, not on arrival.
            chair.isEnabled2 = true
            man.setCafeVisitor(true)
            man.occupiedChair = chair
            man.direction = mode

            val walk = WalkBehavior(man)
            walk.snapZ = true
            walk.setTargetX(chair.positionX)
            walk.setTargetZ(chair.positionZ)
            step = 1
            walkScript = walk
            walk.onFinish.add(walkListener)
            runSubScript(walk)
        } else if (mode == 4) {
            man.worldX = chair.positionX
            man.worldY = 0f
            man.worldZ = chair.positionZ
            man.bodyInstance.selectArmature("Profile")
            val armature = man.bodyInstance.currentArmature ?: throw IllegalStateException("Required value was null.")
            armature.animationState.setAnimation("default")
            step = 2
            delay = 500L
        } else {
            severe("Unexpected man direction")
        }
    }

    /**
     * Only an uncancelled mode 3 run hands the man to CafeSitScript; a mode 4 run ends with
     * nothing queued.
     */
    override fun onStop() {
        if (!isCancelled) {
            if (mode == 3) {
                val sitScript = CafeSitScript(man, chair)
                man.runScript(sitScript)
            }
        }
    }

    /**
     * A delay of -1 means no pause is pending. The pause fires on the first tick that takes it
     * below zero; for example, 500 with 16 ms ticks fires on the 32nd tick, at -12.
     */
    override fun onUpdate(dt: Long) {
        if (delay != -1L) {
            delay -= dt
            if (delay < 0L) {
                delay = -1L
                startWalk()
            }
        }
    }

    private fun startWalk() {
        if (mode == 3) {
            man.screenX = chair.screenX
            man.screenY = chair.screenY
            finish()
            return
        }
        // Mode 4 only: the walk target keeps the chair's X and takes Z from the street's centre,
        // so chair.road must be a Street.
        man.direction = 4
        step = 1
        val walk = WalkBehavior(man)
        walkScript = walk
        walk.snapZ = true
        walk.setTargetX(chair.positionX)
        val road = chair.road
        walk.setTargetZ((road as Street).centerZ())
        walk.onFinish.add(walkListener)
        runSubScript(walk)
    }
}
