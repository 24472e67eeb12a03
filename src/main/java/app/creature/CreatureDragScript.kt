/*
 * Lets the user lift a creature vertically and then swings it back down. onStart takes over the
 * creature's script slot and animation. Pointer moves reposition the creature once an upward drag
 * locks the axis. On release, a CreatureRotateScript sub-script returns it to its starting height.
 * onEnd restores the saved animation and the previous script unless this script was cancelled.
 */
package app.creature

import app.geometry.Vec2
import rs.lib.mp.pixi.PointerEvent
import script2.Script

class CreatureDragScript(creature: Creature): ActorScript(creature) {
    private lateinit var oldWorldPoint: Vec2
    private var previousScript: Script? = null
    private var savedFlag = false
    private var profileName: String? = null
    private var useOriginal = false
    private lateinit var dragScreenPoint: Vec2
    private var savedSpeed = 1f
    private var startScreenPoint: Vec2? = null
    private var dragAxisLocked = false
    private val localStartPoint = Vec2()
    private val localEndPoint = Vec2()

    override fun onStart() {
        super.onStart()
        // A creature that is not kept alive cancels the drag before any state is saved. onEnd
        // skips its restore for cancelled scripts.
        if (!creature.isKeepAlive()) {
            cancel()
            return
        }
        // The previous script is disabled rather than cancelled, so onEnd can hand the slot back
        // to it.
        previousScript = creature.script
        creature.script?.enabled = false
        creature.script = this
        dragScreenPoint = Vec2(creature.screenX, creature.screenY)
        startScreenPoint = dragScreenPoint
        oldWorldPoint = Vec2(creature.worldX, creature.worldY)
        // The speed, track name, playing flag and loop mode are saved so that onEnd can restore
        // this exact animation after the walk clip replaces it.
        val animationState = checkNotNull(creature.bodyInstance.currentArmature).animationState
        val speed = animationState.speed
        savedSpeed = speed
        val clip = animationState.currentTrack
        profileName = clip?.name
        savedFlag = creature.bodyInstance.isPlaying
        val animationClip = animationState.currentTrack
        useOriginal = animationClip?.isLoop ?: false
        creature.bodyInstance.setTrackName("walk")
        creature.bodyInstance.play()
        creature.bodyInstance.isPlaying = enabled
    }

    override fun onEnd() {
        if (isCancelled) return
        creature.bodyInstance.isPlaying = savedFlag
        val animationState = checkNotNull(creature.bodyInstance.currentArmature).animationState
        animationState.speed = savedSpeed
        if (useOriginal) {
            animationState.setLoopAnimation(profileName)
        } else {
            animationState.setAnimation(profileName)
        }
        creature.script = previousScript
    }

    override fun onActiveChanged(v: Boolean) {
        super.onActiveChanged(v)
        creature.bodyInstance.isPlaying = v
    }

    override fun onEvent2(event: PointerEvent) {
        // Events are marked handled only while the vertical lock is off.
        event.handled = dragAxisLocked.not()
        // A new press re-reads the creature's screen position as the drag origin and cancels any
        // swing-back sub-script that is still running.
        if (event.isDownAction) {
            val screenPoint = Vec2(creature.screenX, creature.screenY)
            dragScreenPoint = screenPoint
            current?.cancel()
            return
        }
        if (event.isMoveAction) {
            val point = dragTracker.getDragStartPoint() ?: return
            if (dragTracker.isHorizontalDragged() && ! dragAxisLocked) {
                finish()
                return
            }
            // Only a purely vertical drag whose pointer is above the press point (smaller globalY)
            // sets the lock. Once set, it stays on for the rest of this script.
            if (dragTracker.isVerticalDragged() && ! dragTracker.isHorizontalDragged() && event.globalY - point.components[1] < 0 ) {
                dragAxisLocked = true
            }

            if (dragAxisLocked) {
               localStartPoint.components[0] = point.components[0]
               localStartPoint.components[1] = point.components[1]
               localEndPoint.components[0] = event.globalX
               localEndPoint.components[1] = event.globalY
               val parent = creature.parent ?: throw IllegalStateException("Required value was null.")
               // Both points are converted into the parent's space so the offset is in the same
               // units as the screen origin. For example, origin (100, 200) with the pointer
               // moving from y 300 to 260 gives newY 160 before projection.
               parent.globalToLocal(localStartPoint, localStartPoint)
               parent.globalToLocal(localEndPoint, localEndPoint)
               var newX = dragScreenPoint.components[0] + (localEndPoint.components[0] - localStartPoint.components[0])
               var newY = dragScreenPoint.components[1] + (localEndPoint.components[1] - localStartPoint.components[1])
               val projector = creature.projector
               if (projector != null) {
                   newX = projector.toWorldX(newX, creature.worldZ)
                   newY = projector.toWorldY(newY, creature.worldZ)
               }
               // World height is clamped at zero. x follows the pointer only for creatures locked
               // at an edge, and the animation plays at double speed while the creature is
               // dragged.
               if (newY < 0.0f) newY = 0.0f
               if (creature.isLocked()) {
                   creature.worldX = newX
               }
               creature.worldY = newY
               val armature = creature.bodyInstance.currentArmature ?: throw IllegalStateException("Required value was null.")
               armature.animationState.speed = 2f
            }

           return
        }
        if (event.isUpAction) {
            // A creature released at height zero ends at once. Otherwise the rotate script brings
            // worldY back to where the drag started, and finish runs only if that script completes
            // without being cancelled.
            if (creature.worldY == 0f) {
                finish()
                return
            }
            val targetY = oldWorldPoint.components[1]
            val creatureRotateScript = CreatureRotateScript(creature, targetY)
            creatureRotateScript.setCompletionHandler {
                if (!it.isCancelled) {
                    finish()
                }
            }
            runSubScript(creatureRotateScript)
        }
    }
}
