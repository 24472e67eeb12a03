/*
 * Shows the village door as a Spine actor on an arena screen and keeps the shared Door state in
 * step with its animations. onInit builds the actor, createPreloadTask loads it, and onAttach
 * places it, picks the culture skin and listens for culture changes until onDetached. Animation
 * listeners turn Spine callbacks into door sounds and open or closed state. A tap either sends
 * grandpa to the door or plays a queued open, wait and close sequence.
 */
package app.village

import app.animation.SpineActor as Actor
import app.arena.ArenaActor
import app.landscape4.BaseScreen
import app.random.RandomPicker
import house.Door
import rs.core.severe
import rs.core.task.Task2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.thunder.Culture
import app.thunder.CultureController

class VillageDoor : BaseScreen() {
    lateinit var actor: Actor
    /**
     * Throws ClassCastException if the screen sits in any other landscape.
     */
    val landscape5 get() = landscape as VillageLandscape
    val arena get() = landscape5.arena2
    private val doorState: Door get() = landscape5.house.door
    val spine: SpineObject get() = actor.spineObject2

    /**
     * Spine event names handled by the door.
     * 0=open start, 1=open end, 2=close start, 3=close end, 4=knock, 5=slam
     */
    private val sounds = arrayOf("open_start", "open_end", "close_start", "close_end", "knock", "slam")

    /**
     * Must run before createPreloadTask and onAttach, which both read the lateinit actor.
     */
    override fun onInit() {
        val actor = ArenaActor(arena)
        actor.name = "door"
        actor.assetName = "grandpa"
        actor.atlasName = "grandpa"
        actor.extraAtlases = arrayOf("door.skel")
        actor.isZOrderUpdateEnabled = true
        actor.scale = 1.046875f
        actor.boundsAnimation = "idle"
        actor.isInteractive = true

        this.actor = actor
        arena.snowfall = this

        this.actor.onTap.add { greetVisitor() }
    }

    override fun createPreloadTask(): Task2 = actor.createLoadTask()

    override fun onDispose() {
        this.actor.spineObject2.dispose()
    }

    override fun onAttach() {
        actor.worldX = -3f
        actor.worldY = 0f
        actor.worldZ = 1218f
        actor.isVisible = true
        updateCultureVariant()
        // The bounds are taken after the culture skin has been applied.
        actor.bounds.copyFrom(actor.computeBounds())
        // A zero mix makes each new animation replace the last one without blending.
        this.spine.setDefaultMix(0f)
        landscape.context.cultureController.onChange.add(::onCultureChange)

        getContainer().addChild(actor)
    }

    override fun onDetached() {
        getContainer().removeChild(actor)
        landscape.context.cultureController.onChange.remove(::onCultureChange)
    }

    fun playOpenAnimation() {
        // Callback index 0 plays the open sound and marks the door open, and index 3 calls
        // finishOpen.
        this.spine.setAnimation(0, "open", false).setListener { state, trackIndex, entry, eventName -> handleOpenAnimationEvent(state, trackIndex, entry, eventName) }
    }

    fun playCloseAnimation() {
        this.spine.setAnimation(0, "close", false).setListener { state, trackIndex, entry, eventName -> handleCloseAnimationEvent(state, trackIndex, entry, eventName) }
    }

    /**
     * update(0f) applies the idle pose at once, and the Door state is marked closed whatever the
     * animation was doing.
     */
    fun resetToIdle() {
        this.spine.setAnimation(0, "idle", false)
        this.spine.update(0f)
        this.doorState.setOpen(false)
    }

    fun hasAnimation(animationName: String): Boolean = this.spine.state.hasAnimation(animationName)

    /**
     * Also counts as complete when track 0 has no entry or its entry has no animation name.
     */
    fun isIdleComplete(): Boolean {
        val current = this.spine.state.getCurrent(0) ?: return true
        val name = current.animationName ?: return true
        return name == "idle" && current.isComplete
    }

    fun isDoorOpen(): Boolean = this.doorState.isOpen

    fun greetVisitor() {
        // A hidden grandpa who is busy gets no response at all.
        if (arena.grandpa.isIdleHidden()) {
            if (!arena.grandpa.busyProperty.value) {
                arena.grandpa.comeToDoor()
            }
        } else if (!arena.grandpa.isNearDoor()) {
            // The first call replaces track 0 and the rest queue behind it: open, idle twice,
            // close, then idle.
            playTrack("open_full", 1f)
            playTrack("idle_full", 1f, true)
            playTrack("idle_full", 1f, true)
            playTrack("close_full", 1f, true)
            playTrack("idle", 1f, true)
        }
    }

    fun playTrack(
        animName: String,
        timeScale: Float,
        addToQueue: Boolean = false
    ): SpineTrackEntry? {
        val track = this.spine.setAnimation(0, animName, false, addToQueue)
        // A missing animation is logged and returns null with no listener attached.
        if (track.isNull) {
            severe("===${actor.name}: No door animation \"${animName}\" track:0")
            return null
        }
        track.setTimeScale(timeScale)
        setupAnimationListener(addToQueue, track) { trackIndex, eventName -> handleAnimationEvent(trackIndex, eventName) }

        // Applies the new entry immediately instead of waiting for the next frame.
        this.spine.update(0f)
        return track
    }

    /**
     * Queued tracks forward callback indices 0, 3 and 5. An immediate track calls handleEvent once
     * with index 0 and an empty name, then forwards only 3 and 5.
     */
    private fun setupAnimationListener(
        addToQueue: Boolean,
        track: SpineTrackEntry,
        handleEvent: (Int, String) -> Unit
    ) {
        if (addToQueue) {
            track.setListener { _, i, _, str ->
                if (i == 0 || i == 3 || i == 5) {
                    handleEvent(i, str)
                }
            }
        } else {
            handleEvent(0, "")
            track.setListener { _, i, _, str ->
                if (i == 3 || i == 5) {
                    handleEvent(i, str)
                }
            }
        }
    }

    /**
     * Only index 5 reaches the name lookup, and the name's position in sounds picks the action.
     */
    private fun handleAnimationEvent(trackIndex: Int, eventName: String) {
        if (trackIndex == 5) {
            when (eventName) {
                sounds[0] -> openDoor()
                sounds[1] -> finishOpen()
                sounds[2] -> playCloseSound()
                sounds[3] -> finishClose()
                sounds[4] -> playKnockSound()
                sounds[5] -> playSlamSound()
            }
        }
    }

    private fun openDoor() {
        doorState.setOpen(true)
        // The picker's result plus one forms the file number in the sound path.
        val soundNum = openSoundPicker.next(5) + 1
        arena.soundManager.playSound("village/door_open_$soundNum.ogg", 0.05f, 0f)
    }

    private fun playCloseSound() {
        val soundNum = closeSoundPicker.next(5) + 1
        arena.soundManager.playSound("village/door_close_$soundNum.ogg", 0.05f, 0f)
    }

    private fun finishOpen() {
        // Do nothing
    }

    /**
     * Marks the door closed and returns track 0 to idle.
     */
    private fun finishClose() {
        doorState.setOpen(false)
        this.spine.setAnimation(0, "idle", false)
    }

    private fun playKnockSound() {
        this.arena.soundManager.playSound("village/knock.ogg", 0.3f, 0f)
    }

    private fun playSlamSound() {
        arena.soundManager.playSound("village/slam.ogg", 0.3f, 0f)
    }

    private fun onCultureChange(change: CultureController) {
        updateCultureVariant()
    }

    private fun updateCultureVariant() {
        val culture = landscape.context.cultureController.culture
        // Any culture other than WEST gets the "russian" skin.
        actor.skinName = if (culture == Culture.WEST) "american" else "russian"
    }

    private fun handleCloseAnimationEvent(
        state: SpineAnimationState, trackIndex: Int,
        entry: SpineTrackEntry, eventName: String
    ) {
        // Index 0 plays the close sound, and index 3 finishes the close.
        if (trackIndex == 0) {
            playCloseSound()
        }
        if (trackIndex == 3) {
            finishClose()
        }
    }

    private fun handleOpenAnimationEvent(
        state: SpineAnimationState, trackIndex: Int,
        entry: SpineTrackEntry, eventName: String
    ) {
        if (trackIndex == 0) {
            openDoor()
        }
        if (trackIndex == 3) {
            finishOpen()
        }
    }

    /**
     * Separate pickers keep the open and close sound choices independent of each other.
     */
    private val openSoundPicker = RandomPicker(2)
    private val closeSoundPicker = RandomPicker(2)
}
