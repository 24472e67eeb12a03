/*
 * Runs a timed ice-skating routine for a character by queuing commands that play skating
 * animations and fire sounds from animation events. doStart loads the long and turn sounds, sets
 * the sport2 skin and picks a start. If pendingAction is "jump" it places the character near node
 * 18, already partway into lastochka. If flag 1 is set it places the character at node 18.
 * Otherwise it walks via nodes 3 and 18. onThink then queues random skating animations until the
 * routine ends, followed by an exit sequence.
 */
package grandpa

import actor.actions.IdleAction
import actor.actions.MoveAction
import app.arena.FinishTask
import app.cache.NameHasher
import app.physics2.Command
import app.random.RandomUtil
import app.sound.SoundFactory
import app.sound.SoundInstance
import app.sound.SoundPool2
import rs.core.MpLogger
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.random.RandomSource

class GrandpaSkatingScene : GrandpaBase("grandpa_ice_skating") {
    lateinit var turnSound: SoundInstance
    /**
     * Index into shortSoundNames of the last short sound played, so the next pick can avoid
     * repeating it.
     */
    private var lastSoundIndex = 0

    private var finished = false
    var pendingAction: String? = null

    val soundBank by lazy { this.createSoundBank() }
    lateinit var longSound: SoundInstance

    override val isFreeToMove: Boolean get() {
        // Movement is allowed only when the environment is unlocked and the season is "winter".
        return !environment.isLocked && getSeason() == "winter"
    }

    override fun onThink() {
        // 3F * 60F is 180 seconds: until finished is set or that time passes, each call queues one
        // random skating animation and returns. After that it queues the finish animation, a move
        // to node 2, an idle, homeInCommand and FinishTask.
        if (!this.finished && !(this.elapsedSeconds > 3F * 60F)) {
            val action = RandomUtil.pickRequired(skateAnimations)
            add(SkateAnimationAction(action))
            return
        }
        add(SkateAnimationAction("skates/finish"))
        add(MoveAction(2))
        add(IdleAction())
        add(homeInCommand)
        add(FinishTask())
    }

    private fun createSoundBank(): SoundPool2 {
        return SoundFactory.createPool(this.spineRoot.context.soundManager)
    }

    override fun onCommandStart(v: Command) {
        this.spineObject.useCulling = true
        super.onCommandStart(v)
    }

    override fun onDispose() {
        super.onDispose()
        // The pool is disposed after the base cleanup; its first use here creates it if it was
        // never touched.
        this.soundBank.dispose()
    }

    override fun doStart() {
        this.longSound = this.soundBank.loadSound("village/skate_long.ogg")
        this.longSound.play()
        this.turnSound = this.soundBank.loadSound("village/skate_turn.ogg")
        this.turnSound.play()

        grandpa.setSkinOverride("sport2")

        // This branch returns early, so no start animation is queued. The character sits 80 and 50
        // units off node 18, and lastochka begins at 220 / 30 ≈ 7.33 seconds.
        if (this.pendingAction == "jump") {
            this.actions.clearTracks()

            val point = this.navigation.getNode(18).pos

            this.human.worldX = point.components[0] + 80.0F
            this.human.worldZ = point.components[1] + 50.0F

            val te = this.actions.playAnimation(0, "skates/lastochka", false)
            this.spineObject.useCulling = false
            this.direction2 = 1
            checkNotNull(te).setTrackTime(220 / 30F)
            return
        } else if (this.hasFlag(1)) {
            placeAt(18)
        } else {
            actor.resetPosition()
            add(MoveAction(3))
            add(MoveAction(18))
        }

        add(SkateAnimationAction("skates/start"))
    }

    inner class SkateAnimationAction(private val animName: String) : Command() {
        private val label = "action($animName)"

        override fun getName(): String = this.label

        override fun start() {
            val te = checkNotNull(actions.playAnimation(0, this.animName, false))
            te.setListener { _: SpineAnimationState, eventIndex: Int, _: SpineTrackEntry, name: String ->
                when (name) {
                    "snd" -> {
                        if (eventIndex == 5) {
                            // Pick a short sound different from the one played last time
                            var nextIndex = RandomUtil.randomIndex(shortSoundNames)
                            if (nextIndex == lastSoundIndex) {
                                // Adds an offset of 1 plus a random part, wrapped by size. With
                                // size 5, a repeated index 2 and a random part of 3, this gives (2
                                // + 3 + 1) % 5 = 1.
                                nextIndex = (nextIndex + RandomSource.nextInt(shortSoundNames.size - 1) + 1) % shortSoundNames.size
                            }

                            actor.sound.playSound(soundBank.loadSound(shortSoundNames[nextIndex] + ".ogg"), volume = 1f)
                            lastSoundIndex = nextIndex
                        }
                    }

                    "snd_long" -> {
                        if (eventIndex == 5) {
                            actor.sound.playSound(longSound, volume = 1f)
                        }
                    }

                    "turn" -> {
                        if (eventIndex == 5) {
                            actor.sound.playSound(turnSound)
                        }
                    }
                }
            }
            // With MpLogger.rd set, the start animation skips ahead to 100 / 30 ≈ 3.33 seconds.
            if (MpLogger.rd && this.animName == "skates/start") {
                te.setTrackTime(100 / 30F)
            }
            spineObject.useCulling = false
            direction2 = 1
        }

        override fun update(f: Float) {
            // Completion is delegated to waitForTrack on track 0, the same track start() plays on.
            waitForTrack(0, f)
        }
    }

    companion object {
        val shortSoundNames: Array<String> = NameHasher.names("village/skate_short_", 5, 1)

        private val skateAnimations = arrayOf(
            "skates/skating",
            "skates/skating2",
            "skates/toe_loop",
            "skates/lastochka"
        )
    }
}
