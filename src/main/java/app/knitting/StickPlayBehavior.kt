/*
 * Drives a stick-fetch scene between grandpa and a dog. Each onEvenStep rolls a phase plus flags
 * for forced release, petting, a failed run and an ending, and the next turns of grandpa and the
 * dog turn those into queued animation commands. onThinkingA fills grandpa's queue and onThinkingB
 * the dog's, with the shared count letting only one side act per call. The stick is grandpa's
 * woodController: showStick places it at stickPosition, and PickupStickAnim and DropStickAnim hide
 * or show it twenty frames into their animations. A forced release attaches the dog to grandpa for
 * one animation and detaches it afterwards.
 */
package app.knitting

import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.physics2.BarrierCommand as ClearCommand
import app.physics2.PlayAnimationCommand
import app.util.DirectionUtil.getSignOf
import actor.actions.StickAction
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import app.random.RandomSource
import rs.core.severe
import script2.Script
import village.dog.behavior.DogActor
import village.dog.behavior.DogBaseActivity

class StickPlayBehavior(grandpa: GrandpaActor, dog: DogActor) :
    AbstractPetFeedScene("play_dog_stick", grandpa, dog) {

    companion object {
        private val BASE_X = 120f
        private val BASE_Y = 517f
        /**
         * Stick spot relative to placeX and placeZ; stickPosition mirrors its x by side.
         */
        private val STICK_OFFSET = Vec2(55f, 2f)

        val baseX: Float
            get() = BASE_X
    }

    enum class StickPlayPhase {
        IDLE, THROW_BRING_BACK, FAKE_THROW_JUMP_CATCH_BRING_BACK
    }

    /**
     * Copy of an earlier step's forcedRelease; when it is true, the next turns skip the pickup and
     * waiting_2 animations.
     */
    private var wasForcedRelease = false
    private var forcedRelease = false
    private var failedRun = false
    private var petting = false
    private var dropping = false

    /**
     * Stays IDLE only until the first onEvenStep, which never picks it again.
     */
    private var phase = StickPlayPhase.IDLE

    init {
        scale = BASE_X
    }

    /**
     * Queued on the dog script after its run; a forced release replaces both the drop and the
     * petting block.
     */
    private fun runForStick(o: ScriptArenaActor) {
        if (forcedRelease) {
            o.add(ClearCommand())
            o.addPlayBlended("grandpa/stick_play/forced_stick_release")
            return
        }
        o.add(DropStickAnim())
        if (petting) {
            o.add(ClearCommand())
            // The dog sits one unit lower in z during the pet animation and returns to placeZ
            // afterwards.
            o.addCallback { lowerDog(it) }
            o.addPlayBlended("human/pet/pet_1")
            o.addCallback { raiseDog(it) }
        }
    }

    private fun lowerDog(it: Script) {
        dog.worldZ = placeZ - 1f
    }

    private fun raiseDog(it: Script) {
        dog.worldZ = placeZ
    }

    /**
     * Grandpa's side of the same choice: a forced release attaches the dog at an offset of -106
     * for the release animation and detaches it once that ends.
     */
    private fun playPet(o: ScriptArenaActor) {
        if (forcedRelease) {
            o.add(ClearCommand())
            o.addCallback { attachStick(it) }
            o.addPlay("dog/stick_play/forced_stick_release")
            o.addCallback { releaseStick(it) }
            return
        }
        if (petting) {
            o.add(ClearCommand())
            o.addPlay("dog/stick_play/pet_1")
        }
    }

    private fun attachStick(it: Script) {
        grandpa.attachActor(dog, -106f)
    }

    private fun releaseStick(it: Script) {
        grandpa.detachActor(dog)
    }

    private inner class PickupStickAnim(animName: String) :
        PlayAnimationCommand(animName) {
        init {
            onUpdate = { updateStickVisibilityInverse() }
        }

        private fun updateStickVisibilityInverse() {
            // Throws when track 0 has no entry.
            val trackEntry = actor.trackEntries[0] ?: error("Required value was null.")
            // Track time scaled to animation frames
            val frame = (trackEntry.trackTime * 30).toInt()
            // At 30 frames per second the stick stays visible until frame 20: a trackTime of 0.5
            // gives frame 15 and the stick is still shown, while 0.7 gives frame 21 and it is
            // hidden.
            grandpa.woodController.isVisible = frame < 20
        }
    }

    private val stickPosition: Vec2
        get() {
            val e = STICK_OFFSET
            // With placeX 100, a negative side and an offset x of 55, the stick lands at x 45,
            // with z at placeZ plus 2.
            return Vec2(placeX + getSignOf(side) * e.data[0], placeZ + e.data[1])
        }

    // The grandpa script acts on odd steps, the dog script on even ones.
    override fun onThinkingA(o: ScriptArenaActor) {
        require(o is GrandpaBase)
        // An odd count is grandpa's turn; the increment hands the next call to the dog script.
        if (count % 2 != 0) {
            count++
            if (stepIndex == 0) {
                // Step zero only whistles.
                addWhistle(o)
                return
            }
            when (phase) {
                StickPlayPhase.IDLE -> Unit
                StickPlayPhase.THROW_BRING_BACK -> {
                    // StickAction(false) is queued before the cleared pickup and throw.
                    o.add(StickAction(false))
                    o.add(ClearCommand())
                    if (!wasForcedRelease) {
                        o.add(PickupStickAnim("dog/stick_play/pickup_stick"))
                    }
                    o.addPlayBlended("dog/stick_play/throw_stick")
                    o.add(PlayAnimationCommand(if (RandomSource.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
                    playPet(o)
                }
                // A fake throw comes first, then a laugh, then a real throw.
                StickPlayPhase.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                    o.add(ClearCommand())
                    if (!wasForcedRelease) {
                        o.add(PickupStickAnim("dog/stick_play/pickup_stick"))
                    }
                    o.addPlay("dog/stick_play/throw_stick_fake")
                    o.add(PlayAnimationCommand("dog/stick_play/laugh"))
                    o.add(StickAction(false))
                    o.add(ClearCommand())
                    o.addPlayBlended("dog/stick_play/throw_stick")
                    o.addPlayBlended("dog/stick_play/happy")
                    playPet(o)
                }
            }
            // On a flagged step, a dropping step adds the main sequence before the stand-up.
            if (flagged) {
                if (dropping) {
                    addMainSequence(o)
                }
                addStandUp(o)
            }
        }
    }

    override fun onThinkingB(o: ScriptArenaActor) {
        // The cast uses as?, so a wrong script type fails the require, whose message is built by
        // severe, rather than throwing a cast exception.
        val script = o as? DogBaseActivity
        require(script != null) { severe("not ScriptDog, s=$o") }
        if (count % 2 != 0) return
        count++
        if (stepIndex == 0) {
            addIdleWalk(script)
            return
        }
        when (phase) {
            StickPlayPhase.IDLE -> Unit
            StickPlayPhase.THROW_BRING_BACK -> {
                script.add(ClearCommand())
                script.addPlay("grandpa/stick_play/pickup_stick")
                if (!wasForcedRelease) {
                    script.addPlay("grandpa/stick_play/waiting_2")
                }
                // A failed run skips the bring-back animation.
                if (failedRun) {
                    script.addPlay("grandpa/stick_play/run_for_stick_fail")
                } else {
                    script.addPlay("grandpa/stick_play/run_for_stick")
                    script.addPlay("grandpa/stick_play/run_back_with_stick")
                }
                runForStick(script)
            }
            // The dog runs for nothing and gets angry, then catches the real throw with a jump.
            StickPlayPhase.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                script.add(ClearCommand())
                script.addPlayBlended("grandpa/stick_play/default_to_waiting")
                if (!wasForcedRelease) {
                    script.addPlay("grandpa/stick_play/waiting_2")
                }
                script.addPlayBlended("grandpa/stick_play/run_for_nothing")
                script.addPlayBlended("grandpa/stick_play/angry_for_nothing")
                script.add(ClearCommand())
                script.addPlayBlended("grandpa/stick_play/jump_bite_stick")
                script.addPlayBlended("grandpa/stick_play/jump_bite_stick_back_fast")
                runForStick(script)
            }
        }
        if (flagged) {
            if (dropping) {
                addModeSequence(script)
            }
            addStandUp(script)
        }
    }

    /**
     * Resets the stick and puts it at stickPosition so it is shown before any pickup.
     */
    fun showStick() {
        val stick = grandpa.woodController
        stick.reset()
        stick.setWorldPositionXZ(stickPosition)
        stick.isVisible = true
    }

    override fun onEvenStep() {
        // wasForcedRelease only copies values rolled in an earlier step; the first roll, made
        // while phase is still IDLE, leaves it false.
        if (phase != StickPlayPhase.IDLE) {
            wasForcedRelease = forcedRelease
        }
        // 70% of steps get a plain throw and 30% a fake throw.
        phase = if (RandomSource.nextFloat() < 0.7f) {
            StickPlayPhase.THROW_BRING_BACK
        } else {
            StickPlayPhase.FAKE_THROW_JUMP_CATCH_BRING_BACK
        }
        forcedRelease = RandomSource.nextFloat() < 0.3f
        // Petting and forced release never both hold, because petting is only rolled when there is
        // no forced release.
        petting = !forcedRelease && RandomSource.nextFloat() < 0.3f
        failedRun = RandomSource.nextFloat() < 0.3f
        // An extra 25% roll, also only without forced release, forces petting and flags the
        // ending; dropping and a new mode are only possible after step 3, at 50%.
        if (!forcedRelease && RandomSource.nextFloat() < 0.25f) {
            petting = true
            flagged = true
            dropping = stepIndex > 3 && RandomSource.nextFloat() < 0.5f
            if (dropping) {
                mode = pickMode()
            }
        }
    }

    inner class DropStickAnim :
        PlayAnimationCommand("grandpa/stick_play/drop_stick") {
        init {
            onUpdate = { updateStickVisibility() }
        }

        private fun updateStickVisibility() {
            val trackEntry = actor.trackEntries[0] ?: error("Required value was null.")
            // Track time scaled to animation frames
            val frame = (trackEntry.trackTime * 30).toInt()
            // The inverse of PickupStickAnim: the stick is hidden before frame 20 and shown from
            // then on, so a trackTime of 1.0 (frame 30) shows it.
            grandpa.woodController.isVisible = frame >= 20
        }
    }
}
