/*
 * An ice-fishing scene that walks the grandpa to node 40, drills a hole and then loops fishing
 * outcomes until GrandpaFishingScene.timeLimit is reached. doStart loads six sounds into lateinit
 * fields, which FishingAction and FishingFailAnimation play from track event listeners and which
 * onDispose releases. onThink picks the next command, and onCommandStart clears the garbage, fish
 * and glare attachments left by earlier commands. Sleep is tracked as a pending "fishing_sleep"
 * event on the event bus. A CatFishingScript's "interaction_request" sets interactionRequested,
 * which forces the next think to keep sleeping.
 */
package grandpa

import app.animation.AnimationData
import app.cat.CatFishingScript
import app.color.ColorUtil
import app.color.ColorVectors
import app.physics2.Command
import app.physics2.PlayAnimationCommand
import app.geometry.BezierMath
import app.geometry.Mat2
import app.geometry.Vec2
import app.arena.EventBus
import app.arena.FinishTask
import app.animation.SpineActor
import app.sound.SoundInstance
import village.AnimationActions
import app.physics2.DelayAction
import actor.actions.IdleAction
import actor.actions.RouteToNodeAction
import kotlin.random.Random

class GrandpaWinterFishingScene : GrandpaBase("grandpa_winter_fishing"), EventBus.Listener<EventBus.Event> {
    private lateinit var soundFloat: SoundInstance
    private lateinit var soundFishBucket: SoundInstance
    private lateinit var soundDrinkingCola: SoundInstance
    private lateinit var soundCan: SoundInstance
    private lateinit var soundFishTwitch: SoundInstance
    private lateinit var soundEeh: SoundInstance
    /**
     * Holds the fish attachment picked by the last success animation; update reads it to decide
     * whether to draw the glare.
     */
    private var caughtFish = ""
    private var interactionRequested = false

    inner class FishingAction(private val animationName: String) : Command() {
        private val name_ = "action($animationName)"
        override fun getName(): String = name_

        override fun start() {
            // checkNotNull throws if playAnimation returns no track entry. "start" removes the
            // carried bucket, and it is given back only when "finish" ends.
            val trackEntry = checkNotNull(actions.playAnimation(0, AnimationData(animationName, false)))
            when (animationName) {
                "fishing/winter/start" -> human.removeCarriedItem("bucket")
                "fishing/winter/success" -> {
                    caughtFish = GrandpaFishingScene.fishNames.random()
                    // Only events on track 5 trigger sounds; events on other tracks are ignored.
                    trackEntry.setListener { _, trackIndex, _, eventName ->
                        if (trackIndex == 5) {
                            when (eventName) {
                                "water_catch" -> actor.sound.playSound(soundFloat, volume = 2f)
                                "snd" -> actor.sound.playSound(soundFishTwitch, volume = 2f)
                                "bucket" -> actor.sound.playSound(soundFishBucket, volume = 4f)
                            }
                        }
                    }
                    spineObject.setAttachment("fish", caughtFish)
                    // The glare attachment is set only when the fish picked is the last entry of
                    // fishNames.
                    if (caughtFish == GrandpaFishingScene.fishNames.last()) {
                        spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
            }
        }

        override fun update(dt: Float) {
            // The timing values are track-time seconds: inFrame 185/30 ≈ 6.17, peakT 64/30 ≈ 2.13,
            // and atT below 213/30 = 7.1.
            if (animationName == "fishing/winter/success" && caughtFish == "gold_fish") {
                // add glare to gold fish
                val inFrame = 185 / 30f
                val peakT = 64 / 30f
                val trackEntry = checkNotNull(arenaActor.trackEntries[0])
                val trackTime = trackEntry.trackTime
                val m = ColorUtil.waveFactor(elapsedSeconds, 60f, .5f)
                val glare = Mat2(1f, 1f, 1f, m)
                val cct: FloatArray = ColorVectors.copyTransform(spineObject.requestColorTransform())
                landscapeView.context.computeColorTransform(cct, actor.distanceMeters, "light")
                val glared = ColorVectors.multiplyByColor(cct, glare)
                // Before inFrame, the fish slot gets the full glare, and the glare slot gets the
                // same transform with its fourth component scaled by 0.75.
                if (trackTime < inFrame) {
                    val fadeGlare = ColorVectors.multiplyByColor(glared, Mat2(1f, 1f, 1f, 1 - .25f))
                    spineObject.setSlotColorTransform("fish", glared, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", fadeGlare, true)
                }
                // yellow glow on the ground
                val atT = 213 / 30f
                val p = BezierMath.sinePulse(peakT, atT, trackTime)
                val mat2 = spineObject.requestColorTransform()
                val strength = 0.5f
                // The splash is warm yellow (1, 0.9, 0.3) weighted by wave × pulse × 0.5; for
                // example, m = 1 and p = 1 add 0.5, 0.45 and 0.15 to the first three ground colour
                // components.
                val splash = Mat2(1f, 0.9f, 0.3f, m * p * strength)
                landscapeView.context.computeColorTransform(mat2, actor.distanceMeters, "ground")
                mat2[0] += splash.components[0] * splash.components[3]
                mat2[1] += splash.components[1] * splash.components[3]
                mat2[2] += splash.components[2] * splash.components[3]
                spineObject.applyColorTransform()
            }
            // Runs once track 0 finishes; the finish animation restores the bucket with the same
            // carry parameters used in doStart.
            waitForTrack(0, dt) {
                if (animationName == "fishing/winter/finish") {
                    human.addCarryItem(2, 2, "bucket", null, 0f, 1f, Vec2(0f, -40f))
                }
            }
        }
    }

    override fun isWalkAnimAllowed(baseAnim: String): Boolean = false

    override fun onThink() {
        if (elapsedSeconds > GrandpaFishingScene.timeLimit) {
            eventBus.removePendingOfType("fishing")
            playFinishSequence()
        } else {
            // While asleep, a pending cat request keeps the actor sleeping, and otherwise there is
            // an 80% chance to sleep on. On waking, the same think still picks the next action
            // below.
            if (eventBus.hasEventOfType("fishing_sleep")) {
                if (interactionRequested || Random.nextFloat() < .8f) {
                    interactionRequested = false
                    addCommand(SleepAnimation())
                    return
                }
                playSleepFinish()
            }

            // The branches are chained, so the overall odds are: idle 50%; sleep start 0.5×0.3 =
            // 15%; fail 0.5×0.7×0.3 = 10.5%, of which 30% (≈3.2% overall) is the cola variant;
            // success 0.5×0.7×0.7 = 24.5%.
            if (Random.nextFloat() < .5f) {
                addCommand(FishingAction("fishing/winter/idle"))
            } else if (Random.nextFloat() < .3f) {
                playSleepStart()
            } else if (Random.nextFloat() < .3f) {
                if (Random.nextFloat() < .3f) {
                    addCommand(FishingFailAnimation("fishing/winter/fail_cola"))
                } else {
                    addCommand(FishingFailAnimation("fishing/winter/fail"))
                }
            } else {
                addCommand(FishingAction("fishing/winter/success"))
            }
        }
    }

    override fun onEnter() {
        super.onEnter()

        // The bucket actor starts hidden. It is attached only if spineRoot is still alive when the
        // async load completes, because the load can finish after disposal.
        val bucket = app.arena.ArenaActor(spineRoot)
        bucket.isVisible = false
        bucket.name = "bucket"
        bucket.assetName = "grandpa"
        bucket.atlasName = "grandpa"
        bucket.extraAtlases = arrayOf("bucket.skel")
        bucket.boundsAnimation = "animation"
        bucket.scale = 1f
        bucket.loadAsync { _ ->
            if (!spineRoot.disposed) {
                spineRoot.getContainer().addChild(bucket)
            }
        }
    }

    override fun onCommandStart(v: Command) {
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.onCommandStart(v)
    }

    /**
     * Every sound field is lateinit, so disposing before doStart has run throws
     * UninitializedPropertyAccessException.
     */
    override fun onDispose() {
        soundFloat.dispose()
        soundDrinkingCola.dispose()
        soundFishBucket.dispose()
        soundCan.dispose()
        soundFishTwitch.dispose()
        soundEeh.dispose()
    }

    override fun onExit() {
        eventBus.unsubscribeAll(this)
    }

    /**
     * Only CatFishingScript senders are answered; checkNotNull throws on a null sender. check()
     * requires the actor to be asleep, and throws IllegalStateException otherwise.
     */
    override fun onEvent(event: EventBus.Event) {
        if (event.type == "interaction_request") {
            val sender = checkNotNull(event.sender)
            if (sender is CatFishingScript) {
                interactionRequested = true
                check(eventBus.hasEventOfType("fishing_sleep"))
                eventBus.dispatch(EventBus.Event("interaction_response", this, 1))
            }
        }
    }

    override fun setUp() {
        eventBus.subscribe("interaction_request", this)
    }

    override fun doStart() {
        soundFloat = spineRoot.soundPool.loadSound("village/float.ogg")
        soundFloat.play()
        soundFishBucket = spineRoot.soundPool.loadSound("village/fish_bucket.ogg")
        soundFishBucket.play()
        soundDrinkingCola = spineRoot.soundPool.loadSound("village/drinking_cola.ogg")
        soundDrinkingCola.play()
        soundCan = spineRoot.soundPool.loadSound("village/can.ogg")
        soundCan.play()
        soundFishTwitch = spineRoot.soundPool.loadSound("village/fish_twitch_loop.ogg")
        soundFishTwitch.play()
        soundEeh = spineRoot.soundPool.loadSound("village/eeh.ogg")
        soundEeh.play()

        // Marks fishing as active on the bus; onThink removes this "fishing" event when the time
        // limit is reached.
        eventBus.dispatch(ActionScript("fishing"))

        // With flag 1, the actor starts already at the hole, facing direction 1, and skips the
        // walk and drilling sequence.
        if (hasFlag(1)) {
            placeAt(40)
            direction = 1
        } else {
            human.addCarryItem(2, 2, "bucket", null, 0f, 1f, Vec2(0f, -40f))
            startWalking()

            addCommand(RouteToNodeAction(40))
            addCommand(DelayAction(1))
            addCommand(FishingAction("fishing/winter/start"))
            addCommand(FishingAction("fishing/winter/drill_hole"))
            addCommand(FishingAction("fishing/winter/start_2"))
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        val fastAnims = listOf(
            "fishing/winter/start",
            "fishing/winter/success",
            "fishing/winter/fail",
            "fishing/winter/fail_cola"
        )
        // The listed animations start with zero blend time; all others use the base transition.
        return if (next in fastAnims) 0f else super.getTransitionTime(cur, next)
    }

    private fun playFinishSequence() {
        addCommand(FishingAction("fishing/winter/finish"))
        addCommand(RouteToNodeAction(2))
        addCommand(IdleAction())
        addCommand(homeInCommand)
        addCommand(FinishTask())
    }

    /**
     * Removing the pending "fishing_sleep" event is what lets the next onThink stop taking the
     * sleep branch.
     */
    private fun playSleepFinish() {
        eventBus.removePendingOfType("fishing_sleep")
        addPlayBlended("fishing/winter/sleep/finish")
    }

    private fun playSleepStart() {
        eventBus.dispatch(ActionScript("fishing_sleep"))
        addPlayBlended("fishing/winter/sleep/start")
    }

    /**
     * Movement is allowed only when the environment is unlocked and the season is "winter".
     */
    override val isFreeToMove: Boolean
        get() = !environment.isLocked && getSeason() == "winter"

    inner class FishingFailAnimation(private val animationName: String) : PlayAnimationCommand(animationName) {
        private val name_ = "fishingFail"
        override fun getName(): String = name_

        override fun start() {
            super.start()
            // The cola variant always shows the "cola" garbage; the plain fail shows a random
            // entry from bucketItems.
            val s = if (animationName == "fishing/winter/fail_cola") {
                "cola"
            } else {
                GrandpaFishingScene.bucketItems.random()
            }
            spineObject.setAttachment("garbage", s)
            // If currentEntry is null, no listener is attached and the fail plays without sounds.
            currentEntry?.setListener { _, trackIndex, _, eventName ->
                if (trackIndex == 5) {
                    when (eventName) {
                        "drinking_cola" -> {
                            actor.sound.playSound(soundDrinkingCola, volume = 2f)
                        }
                        "throw" -> actor.sound.playSound(soundEeh, volume = 1f)
                        "water_catch" -> actor.sound.playSound(soundFloat, volume = 2f)
                    }
                }
                // Any track 2 event plays the can sound, but only for the "banka" or "cola"
                // garbage.
                if (trackIndex == 2) {
                    if (s == "banka" || s == "cola") {
                        actor.sound.playSound(soundCan, volume = 1f)
                    }
                }
            }
        }
    }

    inner class SleepAnimation : PlayAnimationCommand("fishing/winter/sleep/default") {
        private val name_ = "fishing/winter/sleep/default"
        override fun getName(): String = name_

        override fun start() {
            // The snore sound is loaded before the base start plays the sleep animation.
            actor.sound.loadVillageSound("snore.ogg")
            super.start()
        }
    }

    companion object
}
