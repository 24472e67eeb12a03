/*
 * Runs a grandpa fishing scene. doStart loads and plays four sounds, locks the facing direction
 * and dispatches a "fishing" action. It then either walks grandpa out of home to position 18 or
 * places him there directly, and queues the opening animation. After that, onThink picks the next
 * command at random (idle, sleep, fail or success) until elapsedSeconds passes timeLimit, when
 * initBehaviors queues the walk home and FinishTask. Pending "fishing", "fishing_sleep" and
 * "fishing_success" event types on the shared eventBus mark the current phase. The inner commands
 * attach Spine track listeners that replay the preloaded sounds on named events.
 */
package grandpa

import actor.actions.CommandGo
import actor.actions.IdleAction
import app.arena.ArenaActor as Actor
import app.animation.LegPair
import app.arena.EventBus
import app.arena.FinishTask
import app.arena.ScriptArenaActor
import app.cat.CatFishingScript as WeatherTasks
import app.color.ColorUtil
import app.color.ColorVectors
import app.geometry.BezierMath
import app.geometry.Mat2
import app.physics2.PlayAnimationCommand as ActorSlot
import app.physics2.Command
import app.physics2.PlayAnimationCommand
import script2.Script
import app.sound.SoundInstance
import app.thunder.LandscapeContext
import app.util.AdsState
import kotlin.random.Random
import rs.core.MpLogger
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.AnimationActions
import village.HomeAnimNames
import village.NewHomeInCommand
import village.NewHomeOutCommand
import village.sprite.ActorSettings

/**
 * The class reacts to eventBus traffic only between onEnter, which subscribes it, and onExit,
 * which unsubscribes it.
 */
class GrandpaFishingScene : GrandpaBase("grandpa_fishing"), EventBus.Listener<EventBus.Event> {
    private lateinit var soundFloat: SoundInstance
    /**
     * Set by handleInteractionEvent when a cat script asks to interact; onThink reads it and
     * resets it, which forces one more SleepAnimation regardless of the random roll.
     */
    private var interactionRequested = false
    private var alpha = 1f
    private lateinit var soundFishBucket: SoundInstance
    private lateinit var soundDrinkingCola: SoundInstance
    private lateinit var soundCan: SoundInstance
    /**
     * Makes the gold-fish override in FishingSuccessAnimation happen at most once per scene
     * instance, even if fishType stays "goldenFish".
     */
    private var goldFishCaught = false
    /**
     * Chosen on each success; update reads it every frame to decide whether the gold glare effects
     * run.
     */
    private var fishAttachment: String = ""
    /**
     * The value "goldenFish" makes doStart skip the walk and the start animation and queue a
     * success straight away.
     */
    var fishType: String? = null

    override fun isAvailable(): Boolean {
        // The scene is offered in every season except "winter".
        return getSeason() != "winter"
    }

    private fun onInteractionDone(it: Script) {
        // Runs as the callback queued by initBehaviors, after StopFishingAnimation.
        direction2 = 1
    }

    override fun doFinish() {
        // Precondition: doStart must have run first, because the four lateinit sounds stopped
        // below throw if they were never assigned.
        val actor: Actor = getMainActor()
        actor.setAnimationOverride(null)
        eventBus.removePendingOfType("fishing")
        grandpa.setSkeleton(null)
        soundFloat.onStop()
        soundDrinkingCola.onStop()
        soundFishBucket.onStop()
        soundCan.onStop()
        eventBus.removePendingOfType("fishing_sleep")
    }

    override fun onCommandStart(c: Command) {
        // Clears the slots before every command so a fish, garbage item or glare from the previous
        // success or fail does not stay visible into the next one.
        spineObject.setAttachment("fish", "")
        spineObject.setSlotColorTransform(
            "fish", floatArrayOf(
                1f, 1f, 1f, -1f,
                0f, 0f, 0f, 0f
            )
        )
        setGarbageAlpha(0f)
        spineObject.setAttachment("glare", "")
        spineObject.setAttachment("glare_in_bucket", "")
        spineObject.setSlotColorTransform("glare", ColorVectors.createVector(0f), true)
        spineObject.setSlotColorTransform("glare_in_bucket", ColorVectors.createVector(0f))
        // Requests the skeleton's color transform, fills it with the landscape "ground" color for
        // the actor's distance, then applies it as the base tint.
        var transform = spineObject.requestColorTransform()
        landscapeView.context.computeColorTransform(transform, actor.distanceMeters, "ground")
        spineObject.applyColorTransform()
        super.onCommandStart(c)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Entering the start animation and leaving finish for walk_normal both blend over 0.9
        // seconds, while fail cuts in with 0 seconds; every other pair uses the base class time.
        if (next == "fishing/summer/start") {
            return 0.9f
        }
        if (cur == "fishing/summer/finish" && next == "walk_normal") {
            return 0.9f
        }
        if (next == "fishing/summer/fail") {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun onEnter() {
        eventBus.subscribe("interaction_request", this)
    }

    override fun onEvent(event: EventBus.Event) {
        handleInteractionEvent(event)
    }

    fun handleInteractionEvent(e: EventBus.Event) {
        if (e.type == "interaction_request") {
            // checkNotNull throws IllegalStateException if an interaction_request arrives without
            // a sender.
            val sender: ScriptArenaActor = checkNotNull(e.sender)
            // Only senders that are CatFishingScript instances get an answer; requests from any
            // other actor are ignored.
            if (sender is WeatherTasks) {
                interactionRequested = true
                // Requires grandpa to be asleep: if no "fishing_sleep" event is pending when a cat
                // asks, check throws.
                check(eventBus.hasEventOfType("fishing_sleep"))
                // The reply names this scene as sender and carries the value 1.
                eventBus.dispatch(EventBus.Event("interaction_response", this, 1))
                return
            }
        }
    }

    override fun onExit() {
        eventBus.unsubscribeAll(this)
    }

    override fun isWalkAnimAllowed(baseAnim: String): Boolean {
        // Walk animation is always refused; walking instead uses the animation override set in
        // doStart.
        return false
    }

    override fun onThink() {
        // timeLimit is 60 seconds when MpLogger.rd is set and 180 otherwise; once it is passed,
        // the "fishing" marker is cleared and the ending sequence is queued instead of another
        // action.
        if (elapsedSeconds > timeLimit) {
            eventBus.removePendingOfType("fishing")
            initBehaviors()
            return
        }
        if (eventBus.hasEventOfType("fishing_sleep")) {
            // While asleep, grandpa keeps sleeping with 80% chance, or always if a cat asked.
            // Otherwise finishSleep queues the wake-up, and there is no return, so the same call
            // falls through to the random picks below and also queues a follow-up command.
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                interactionRequested = false

                add(SleepAnimation())
                return
            } else {
                finishSleep()
            }
        }
        // Each roll is a fresh nextFloat. Worked split: idle 0.5; sleep 0.5 × 0.1 = 0.05; fail
        // 0.45 × 0.2 = 0.09, of which cola fail is 0.09 × 0.3 = 0.027 and plain fail 0.063; the
        // remaining 0.36 is a success.
        if (Random.nextFloat() < 0.5f) {
            addPlay("fishing/summer/idle")
            return
        }
        if (Random.nextFloat() < 0.1f) {

            startSleep()
            return
        }
        if (Random.nextFloat() < 0.2f) {

            if (Random.nextFloat() < 0.3f) {
                add(FishingFailAnimation("fishing/summer/fail_cola"))
                return
            }
            add(FishingFailAnimation("fishing/summer/fail"))
            return
        }

        add(FishingSuccessAnimation())
    }

    override fun doStart() {
        var actor: Actor = getMainActor()
        val settings = ActorSettings()
        settings.label = "fishing/summer/walk"
        // The leg anchors scale with the screen: with a scale of 2 they become 38.4 and 24.6.
        settings.leftAnchor = LegPair(getMainActor().getScreenScale() * 19.2f)
        settings.rightAnchor = LegPair(getMainActor().getScreenScale() * 12.3f)
        actor.setAnimationOverride(settings)
        // Gives the actor the home exit and entry animation names used by NewHomeOutCommand and
        // NewHomeInCommand.
        getMainActor().nextScript = (
            HomeAnimNames(
                "fishing/summer/home_out", "fishing/summer/home_in"
            )
        )
        // Each sound is loaded and played once here; the animation listeners later replay these
        // same instances through actor.sound.playSound.
        var playSound: SoundInstance =
            spineRoot.soundPool.loadSound("village/float.ogg")
        playSound.play()
        soundFloat = playSound
        soundFishBucket =
            spineRoot.soundPool.loadSound("village/fish_bucket.ogg")
        soundFishBucket.play()
        soundDrinkingCola =
            spineRoot.soundPool.loadSound("village/drinking_cola.ogg")
        soundDrinkingCola.play()
        soundCan = spineRoot.soundPool.loadSound("village/can.ogg")
        soundCan.play()
        // The forced direction 2 holds for the whole fishing phase until initBehaviors releases
        // it.
        grandpa.setForceDirection(true)
        grandpa.direction = 2
        // This pending "fishing" event is removed either by the timeout in onThink or by doFinish.
        eventBus.dispatch(ScriptArenaActor.ActionScript("fishing"))
        // Without flag 1 and outside the golden-fish case, grandpa idles, passes a barrier, leaves
        // home and walks to stop exactly at 18; otherwise he is placed at 18 at once.
        if (!hasFlag(1) && fishType != "goldenFish") {
            add(IdleAction())

            add(app.physics2.BarrierCommand())
            add(NewHomeOutCommand())

            val go: CommandGo = CommandGo(18)
            go.setStop(true)
            go.setExact(true)
            add(go)
        } else {
            placeAt(18)
        }
        // Golden fish: a success is queued immediately and the start animation is never queued.
        if (fishType == "goldenFish") {
            add(FishingSuccessAnimation())
            return
        }
        if (!hasFlag(1)) {
            add(StartFishingAnimation())
        }
    }

    private fun initBehaviors() {
        // The queued order is finish animation, direction reset callback, walk to 2, idle, enter
        // home, then FinishTask. setForceDirection(false) is a direct call, so it takes effect
        // when this runs, before any of these queued commands play.
        add(StopFishingAnimation())
        addCallback { it: Script -> this.onInteractionDone(it) }
        grandpa.setForceDirection(false)
        add(CommandGo(2))
        add(IdleAction())
        add(NewHomeInCommand())
        add(FinishTask())
    }

    private fun finishSleep() {
        // Removing the marker first keeps the next onThink out of the sleep branch.
        eventBus.removePendingOfType("fishing_sleep")
        addPlayBlended("fishing/summer/sleep/finish")
    }

    private fun setGarbageAlpha(f: Float) {
        alpha = f
        // garbageItems holds only the "garbage" slot.
        for (item in garbageItems) {
            spineObject.setSlotAlpha(item, f)
        }
    }

    private fun startSleep() {
        // The pending "fishing_sleep" event is what onThink and handleInteractionEvent test to
        // know grandpa is asleep.
        eventBus.dispatch(ScriptArenaActor.ActionScript("fishing_sleep"))
        addPlayBlended("fishing/summer/sleep/start")
    }

    /**
     * Plays the looping sleep pose once; onThink re-adds it on each think for as long as the sleep
     * phase lasts.
     */
    inner class SleepAnimation : PlayAnimationCommand("fishing/summer/sleep/default") {
        private val STATE_NAME: String = "fishing/summer/sleep/default"

        public override fun getName(): String {
            return STATE_NAME
        }

        public override fun onStart() {
            // The snore sound is loaded on every start of this command.
            actor.sound.loadVillageSound("snore.ogg")
            super.onStart()
        }
    }

    inner class FishingFailAnimation(private val animationName: String) : PlayAnimationCommand(animationName) {
        private val STATE_NAME: String = "fishingFail"

        public override fun getName(): String {
            return STATE_NAME
        }

        public override fun onStart() {
            super.onStart()

            // The cola fail always shows "cola"; any other fail picks from banka, boot or cola.
            // For example, a picked "boot" gets no can sound on ground_touch.
            val attachment: String =
                if (animationName == "fishing/summer/fail_cola") "cola" else bucketItems.random()
            for (item in garbageItems) {
                spineObject.setAttachment(item, attachment)
            }
            setGarbageAlpha(1f)
            setGarbageAlpha(-1f)
            // The listener is attached only if the base command produced a current track entry;
            // with null, no fail sounds play.
            currentEntry
                ?.setListener { state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, e: String ->
                    this@FishingFailAnimation.playFailSound(
                        attachment,
                        state,
                        trackIndex,
                        entry,
                        e
                    )
                }
        }

        private fun playFailSound(
            attachment: String,
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            e: String
        ) {
            // Only events from track 5 produce sounds; events on other tracks are ignored.
            if (trackIndex != 5) return
            when (e) {
                "ground_touch" ->
                if (attachment == "banka" || attachment == "cola") {

                    actor.sound.playSound(soundCan, volume = 1f)
                }

                "drinking_cola" ->{

                actor.sound.playSound(soundDrinkingCola, volume = 2f)
                }

                "throw" ->{

                // "eeh" is loaded again on every throw event rather than kept as a field.
                actor.sound.playSound(
                    spineRoot.soundPool.loadSound("village/eeh.ogg"),
                    volume = 1f
                )
                }

                "water_catch" ->{

                actor.sound.playSound(soundFloat, volume = 2f)
                }

                "float" ->{

                actor.sound.playSound(soundFloat, volume = 2f)
                }
            }
        }
    }

    inner class StartFishingAnimation :
        ActorSlot("fishing/summer/start") {
        private val STATE_NAME: String = "startFishing"

        public override fun getName(): String {
            return STATE_NAME
        }

        public override fun onStart() {
            direction2 = 2

            // The hook is assigned before super.onStart runs, and it attaches the float-sound
            // listener to the track entry it receives.
            onStart = { it: SpineTrackEntry ->
                attachListener(it)
            }
            super.onStart()
        }

        private fun attachListener(it: SpineTrackEntry) {
            it.setListener { state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, e: String ->
                playStartSound(state, trackIndex, entry, e)
            }
        }

        private fun playStartSound(
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            e: String
        ) {
            // Only the "float" event on track 5 makes a sound during the start animation.
            if (trackIndex == 5) {
                if ( e == "float") {

                    actor.sound.playSound(soundFloat, volume = 2f)
                }
            }
        }
    }

    inner class StopFishingAnimation : PlayAnimationCommand("fishing/summer/finish") {
        private val STATE_NAME: String = "stopFishing"

        public override fun getName(): String {
            return STATE_NAME
        }

        public override fun onStart() {
            // Faces direction 2 for the finish animation; the callback queued after it in
            // initBehaviors sets 1.
            direction2 = 2

            super.onStart()
        }
    }

    /**
     * Plays track 0 directly instead of through PlayAnimationCommand, and stays active through
     * update's waitForTrack.
     */
    inner class FishingSuccessAnimation : Command() {
        private val STATE_NAME: String = "fishingSuccess"
        private var twitchSound: SoundInstance? = null

        public override fun getName(): String {
            return STATE_NAME
        }

        public override fun onStart() {
            // The "fishing_success" marker stays pending until onFinish removes it.
            eventBus.dispatch(ScriptArenaActor.ActionScript("fishing_success"))

            var trackEntry: SpineTrackEntry? = actions.play(
                0,
                "fishing/summer/success", false
            )
            // Throws if play returned no track entry, since the listener and time jump below need
            // one.
            checkNotNull(trackEntry)
            // A random pick can be "gold_fish" even when fishType is not "goldenFish", and the
            // glare effects then run as well.
            fishAttachment = fishNames.random()
            val play: SoundInstance =
                spineRoot.soundPool.loadSound("village/fish_twitch_loop.ogg")
            play.play()
            twitchSound = play
            trackEntry.setListener { state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, e: String ->
                playSuccessSound(
                    play,
                    state,
                    trackIndex,
                    entry,
                    e
                )
            }
            // The first golden-fish success forces gold_fish and jumps the track to 110 / 30 ≈
            // 3.67 seconds; later successes use the random pick.
            if (fishType == "goldenFish" && !goldFishCaught) {
                fishAttachment = "gold_fish"
                goldFishCaught = true
                trackEntry.setTrackTime(110 / 30f)
            }
            spineObject.setAttachment("fish", fishAttachment)
            spineObject.setSlotColorTransform(
                "fish", floatArrayOf(
                    1f, 1f, 1f, -1f,
                    0f, 0f, 0f, 0f
                )
            )
            // Glare attachments are shown only for the gold fish and cleared for every other fish.
            if (fishAttachment == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
        }

        private fun playSuccessSound(
            sound: SoundInstance,
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            e: String
        ) {
            if (trackIndex != 5) return
            when (e) {
                "snd" ->{

                // "snd" replays the twitch loop instance created in onStart, passed in here as
                // sound.
                actor.sound.playSound(sound, volume = 2f)
                }

                "bucket" ->{

                actor.sound.playSound(soundFishBucket, volume = 4f)
                }

                "water_catch" ->{

                 actor.sound.playSound(soundFloat, volume = 2f)
                }

                "float" ->{

                actor.sound.playSound(soundFloat, volume = 2f)
                }
            }
        }

        public override fun onFinish() {
            // Stops the twitch loop and drops the reference when the command ends.
            twitchSound?.onStop()
            twitchSound = null
            eventBus.removePendingOfType("fishing_success")
        }

        public override fun update(dt: Float) {
            // The glare and tint work runs only for the gold fish; waitForTrack below runs for
            // every fish.
            if (fishAttachment == "gold_fish") {
                val index = 0
                // The threshold is 229 / 30 ≈ 7.63 seconds. Before it, the fish and its glare are
                // lit and the bucket glare is hidden; after it, the fish is hidden, the fish in
                // the bucket is lit and the bucket glare is scaled.
                val snapshotFrameIndex = 229 / 30f
                var entry: SpineTrackEntry =
                    checkNotNull(arenaActor.trackEntries[index])
                var alphaFactor = 0.5f
                // The pulse is derived from the command's elapsedSeconds and feeds both the glare
                // alpha and the tint further down.
                var pulse =
                    ColorUtil.waveFactor(elapsedSeconds, 1f / 1f * 60f, alphaFactor)
                var glareColor = Mat2(1f, 1f, 1f, pulse)
                var glareTransform =
                    ColorVectors.copyTransform(spineObject.requestColorTransform())
                landscapeView.context.computeColorTransform(
                    glareTransform,
                    actor.distanceMeters,
                    "light"
                )
                glareTransform = ColorVectors.multiplyByColor(glareTransform, glareColor)
                var trackTime = entry.trackTime
                if (trackTime < snapshotFrameIndex) {
                    val alpha = 0.75f
                    var fishColor: FloatArray =
                        ColorVectors.multiplyByColor(glareTransform, Mat2(1f, 1f, 1f, alpha))
                    spineObject.setSlotColorTransform("fish", glareTransform, true)
                    spineObject.setSlotColorTransform("glare", fishColor, true)
                    spineObject.setSlotColorTransform(
                        "glare_in_bucket",
                        ColorVectors.createVector(0f)
                    )
                    spineObject.setSlotColorTransform(
                        "fish_in_bucket",
                        ColorVectors.createVector(-1f)
                    )
                } else {
                    // The normalized position from inverseLerp scales the bucket glare alpha,
                    // which is 0.75 times that value.
                    var normalized =
                        BezierMath.inverseLerp(trackTime, entry.trackDuration, snapshotFrameIndex)
                    val glareAlpha = 0.75f * normalized
                    val fishBucketColor = ColorVectors.multiplyByColor(
                        glareTransform, Mat2(1f, 1f, 1f, glareAlpha)
                    )
                    spineObject.setSlotColorTransform(
                        "fish", floatArrayOf(
                            1f, 1f, 1f, -1f, 0f, 0f,
                            0f, 0f
                        )
                    )
                    spineObject.setSlotColorTransform("fish_in_bucket", glareTransform, true)
                    spineObject.setSlotColorTransform("glare", ColorVectors.createVector(0f))
                    spineObject.setSlotColorTransform("glare_in_bucket", fishBucketColor, true)
                }
                // Adds a warm tint only while ads are not paused. The sine pulse runs over 192 /
                // 30 ≈ 6.4 to 449 / 30 ≈ 14.97 seconds, and this inner snapshotFrameIndex shadows
                // the outer one.
                if (!AdsState.adsPaused) {
                    val snapshotFrameIndex = 192 / 30f
                    var duration = 449 / 30f
                    var factor = 0.3f
                    var pulseColor =
                        BezierMath.sinePulse(snapshotFrameIndex, duration, trackTime)
                    var extendColor = spineObject.requestColorTransform()
                    var fillColor = Mat2(1f, 0.9f, factor, pulse * pulseColor * alphaFactor)
                    landscapeView.context.computeColorTransform(
                        extendColor,
                        actor.distanceMeters,
                        "ground"
                    )
                    // Each RGB channel of the ground transform gains its fill component times
                    // alpha, where alpha = pulse × pulseColor × 0.5. For example, with both
                    // factors at 1 the red channel gains 0.5.
                    extendColor[0] += fillColor.components[0] * fillColor.components[3]
                    extendColor[1] += fillColor.components[1] * fillColor.components[3]
                    extendColor[2] += fillColor.components[2] * fillColor.components[3]
                    spineObject.applyColorTransform()
                }
            }
            // Called on every update, for every fish, so completion of this command follows track
            // 0.
            waitForTrack(0, dt)
        }
    }

    companion object {
        private val garbageItems: List<String> = listOf("garbage")
        /**
         * "cola" is in this list too, so a plain fail can also show a can and play the can sound.
         */
        val bucketItems: List<String> =
            listOf("banka", "boot", "cola")
        /**
         * "gold_fish" is one of the four names, so a random success can also yield the gold fish.
         */
        val fishNames: List<String> = listOf(
            "fish_1",
            "fish_2", "fish_3", "gold_fish"
        )
        val timeLimit: Float = (if (MpLogger.rd) 60 else 180).toFloat()
    }
}
