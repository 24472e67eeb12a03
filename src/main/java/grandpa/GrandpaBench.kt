/*
 * Runs a grandpa who sits on a bench and, by the constructor's variant, dozes and idles (0), plays
 * guitar (1), plays balalaika (2) or reads a book (3), then gets up and leaves once his time runs
 * out. onEnter queues the sit and start clips, subscribes to bus events and registers an approach
 * watch for grandma. Each onThink call queues more inner commands, which drive body track 0 and
 * mostly end through advanceAnimation. Bus events and approaches can wake a sleeping grandpa or
 * answer interaction requests. onDispose stops the music loop, drops pending sticky events and
 * unsubscribes.
 */
package grandpa

import actor.actions.IdleAction
import actor.actions.RouteToNodeAction
import app.animation.AnimationData
import app.arena.ArenaTarget
import app.arena.EventBus
import app.arena.FinishTask
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.physics2.Command
import app.physics2.PlayAnimationCommand
import app.random.RandomUtil
import script2.Script
import app.sound.SoundInstance
import app.util.CacheBuster
import app.village.VillagerType
import rs.lib.mp.gl.actor.PhysicsActor
import village.VillageActor
import village.dog.behavior.DogBehaviorActor
import village.NewHomeInCommand
import seating.SeatOffsets
import kotlin.random.Random

/**
 * Registered as a bus listener in onEnter; every delivered event goes through onEvent to
 * handleEvent.
 */
class GrandpaBench(private val variant: Int) : GrandpaBase(
    "grandpa_bench"
), EventBus.Listener<EventBus.Event> {
    /**
     * Latches true once elapsedSeconds passes the variant's limit and is never reset, so every
     * later onThink queues the exit sequence and canSitDown returns false.
     */
    private var timeUp = false
    /**
     * Looping instrument sound, created by the first guitar or balalaika loop clip; the null check
     * keeps a second loop from starting. update repositions it each frame, and it is stopped by
     * the finish clips and on dispose.
     */
    private var music: SoundInstance? = null
    /**
     * Cleared when the fear reaction starts and set again when book_fall is dispatched, so that
     * event fires once per reaction.
     */
    private var bookPresent = true
    private val behavior by lazy { BenchBehavior() }

    companion object {
        /**
         * ALL_ANIMS reads indices 0 to 2 during companion init, so this array must hold at least
         * three names or class loading fails.
         */
        private val IDLE_ANIMS: Array<String> = app.cache.NameHasher.names("bench/idle_", 3, 1)
        /**
         * Spread into BLOCKED_ANIMS, so every sleep reaction clip also blocks walk animations.
         */
        val SLEEP_REACTIONS: Array<String> = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4"
        )
        private val ALL_ANIMS: Array<String> = arrayOf(
            "bench/bench_sit",
            IDLE_ANIMS[0],
            IDLE_ANIMS[1],
            IDLE_ANIMS[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise"
        )
        /**
         * While any of these clips is the base animation, isWalkAnimAllowed returns false without
         * consulting the base class.
         */
        private val BLOCKED_ANIMS: Array<String> = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            *SLEEP_REACTIONS
        )
    }

    override fun isWalkAnimAllowed(baseAnim: String): Boolean {
        if (BLOCKED_ANIMS.contains(baseAnim)) {
            return false
        }
        return super.isWalkAnimAllowed(baseAnim)
    }

    /**
     * Reads always return the lazily built BenchBehavior, and assignments are discarded, so the
     * bench target cannot be replaced.
     */
    override var goTarget: ArenaTarget?
        get() = behavior
        set(value) {}

    override fun onThink() {
        // Variant 2 leaves after 30 seconds, the others after 180; for example variant 1 at 181
        // seconds sets timeUp.
        val limit = if (variant == 2) 30.0f else 180.0f
        if (elapsedSeconds > limit) {
            timeUp = true
        }

        if (timeUp) {
            // Variant 0 plays bench_sleep_finish as its exit clip even when awake; the getting up,
            // route to node 2, idle, new home and finish commands follow in that order, and the
            // return skips the normal activity.
            when (variant) {
                0 -> add(PlayAnimAction("bench/bench_sleep_finish"))
                1 -> add(PlayAnimAction("guitar/guitar_finish"))
                2 -> add(PlayAnimAction("balalayika/balalayka_finish"))
                3 -> add(PlayAnimAction("reading/book_finish"))
            }
            add(GetUpAction())
            add(RouteToNodeAction(2))
            add(IdleAction())
            add(NewHomeInCommand())
            add(FinishTask())
            return
        }

        when (variant) {
            0 -> {
                // Overall odds for variant 0: 20% sleep, 0.8 × 0.8 = 64% a random idle clip, 0.8 ×
                // 0.2 = 16% the apple clip.
                if (Random.nextFloat() < 0.2f) {
                    playSleepSequence()
                    return
                }
                val idleAnim = if (Random.nextFloat() < 0.8f) {
                    RandomUtil.pickRequired(IDLE_ANIMS)
                } else {
                    "bench/bench_idle_apple"
                }
                add(PlayAnimAction(idleAnim))
            }
            1 -> {
                // The guitar clip is chosen once per think and repeated for the whole batch.
                val anim = if (Random.nextFloat() < 0.5f) "guitar/guitar" else "guitar/guitar2"
                // The range 0..n includes n, so a result of 3 queues four clips.
                for (i in 0..RandomUtil.randomInt(2, 5)) {
                    add(PlayAnimAction(anim))
                }
            }
            2 -> {
                for (i in 0..RandomUtil.randomInt(2, 5)) {
                    add(PlayAnimAction("balalayika/balalayka"))
                }
            }
            3 -> {
                // Each pass queues idle and leaf-through, then nextInt(16) gives 0 to 15: 0 adds
                // fear (1 in 16), 1 or 2 surprise (2 in 16), 3 or 4 an extra leaf clip (2 in 16),
                // and 5 to 15 nothing.
                for (i in 0..RandomUtil.randomInt(7, 10)) {
                    add(PlayAnimAction("reading/book_idle"))
                    add(BookLeafThroughAction())
                    when (random.nextInt(16)) {
                        1, 2 -> add(BookSurpriseAction())
                        0 -> add(BookFearAction())
                        3, 4 -> add(PlayAnimAction("reading/leaf_through"))
                    }
                }
            }
        }
    }

    fun handleEvent(event: EventBus.Event) {
        when (event.type) {
            "appear", "disappear" -> {
                // checkNotNull throws when the event has no sender.
                val visitor = checkNotNull(event.sender).actor
                when (event.type) {
                    "appear" -> {
                        if (visitor.name == "tractor") {
                            human.setHeadVariation(VillageActor.HeadVariation.TARGET, visitor)
                        }
                    }
                    "disappear" -> {
                        // Resets only if the head still follows this tractor, so a newer head
                        // target is not cleared.
                        if (visitor.name == "tractor" && human.headTarget == visitor) {
                            human.setHeadVariation(VillageActor.HeadVariation.RANDOM)
                        }
                    }
                }
            }
            "dog_bark", "beware_road" -> {
                // Barking or a road warning wakes grandpa only if he is asleep; greetVisitor
                // checks that.
                val visitor = checkNotNull(event.sender?.actor)
                greetVisitor(visitor)
            }
            "interaction_request" -> {
                // Answers with 1 or 0 as the third event argument; a book request gets 1 only when
                // the book item is ready and grandpa is sleeping, and targets other than the book
                // or grandpa get no reply.
                val synthetic = checkNotNull(event.sender)
                val target = synthetic.actor
                if (target == villageArena.bookItem) {
                    eventBus.dispatch(
                        EventBus.Event(
                            "interaction_response",
                            this,
                            if (villageArena.bookItem.isReady && isSleeping()) 1 else 0,
                        )
                    )
                } else if (target == villageArena.grandpa &&
                    synthetic is DogBehaviorActor &&
                    synthetic.getVillagerType() == VillagerType.GRANDPA
                ) {
                    eventBus.dispatch(
                        EventBus.Event(
                            "interaction_response",
                            this,
                            if (canSitDown()) 1 else 0,
                        )
                    )
                }
            }
        }
    }

    override fun onApproach(data: ScriptArenaActor.ApproachData) {
        // The approach data's dist is taken as the approaching actor; only grandma is greeted.
        val actor = checkNotNull(data.dist)
        if (actor.name == "grandma") {
            greetVisitor(actor)
        }
    }

    override fun onDispose() {
        // Music is stopped before super disposal, and the pending sticky music_play and
        // grandpa_bench events dispatched by this script are removed.
        music?.onStop()
        super.onDispose()
        eventBus.removePendingOfType("music_play")
        eventBus.removePendingOfType("grandpa_bench")
        eventBus.unsubscribeAll(this)
    }

    override fun onEvent(event: EventBus.Event) {
        handleEvent(event)
    }

    override fun onEnter() {
        // Script commands are disabled, the book item is excluded and the facing is set to 1
        // before any clip is queued.
        scriptCommands.setEnabled(false)
        excludedActors.add(villageArena.bookItem)
        direction2 = 1
        // When flag 1 is set, no sit or start clip is queued; variant 0 has no start clip in any
        // case.
        if (!hasFlag(1)) {
            add(SitAction())
            when (variant) {
                1 -> add(PlayAnimAction("guitar/guitar_start"))
                2 -> add(PlayAnimAction("balalayika/balalayka_start"))
                3 -> add(PlayAnimAction("reading/book_start"))
            }
        }
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        // onApproach fires for grandma within radius 100.
        addApproach(
            ScriptArenaActor.ApproachData(
                name = "grandma",
                radius = 100.0f,
            )
        )
        // Dispatched sticky; onDispose removes pending events of this type.
        eventBus.dispatch(EventBus.Event("grandpa_bench", this, sticky = true))
    }

    override fun update(elapsed: Long) {
        super.update(elapsed)
        // Repositions the music loop with factor 2.0 on every update.
        music?.let { actor.sound.applyPositionalMix(it, 2.0f) }
    }

    override fun getRotationAnim(walkAnim: String, isLeaving: Boolean): String? {
        // Leaving the bench sit clip rotates through rotation/0; sitting down uses no rotation
        // clip.
        return if (walkAnim == "bench/bench_sit") {
            if (isLeaving) "rotation/0" else null
        } else {
            super.getRotationAnim(walkAnim, isLeaving)
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        return when {
            // Repeating the sit clip blends in 0.1, and the apple clip cuts in with no blend.
            cur == next && cur == "bench/bench_sit" -> 0.1f
            next == "bench/bench_idle_apple" -> 0.0f
            else -> super.getTransitionTime(cur, next)
        }
    }

    override fun isReadyToRun(): Boolean {
        // The sounds load when first played (SoundPool2.loadSound): nothing to wait for.
        return true
    }

    /** Ends the running play command once the clip on the body track is complete (rule shown nowhere else: plainest). */
    @Suppress("UNUSED_PARAMETER")
    private fun advanceAnimation(elapsed: Float) {
        // Called after advancing track 0 by the update of SitAction, GetUpAction and
        // PlayAnimAction; an empty track counts as done.
        val entry = arenaActor.trackEntries[0]
        if (entry == null || entry.isComplete) processor.current.finish()
    }

    private fun playSleepSequence() {
        add(PlayAnimAction("bench/bench_sleep_start"))
        // randomInt(8, 12) returning 10 queues eleven SleepActions between the start and finish
        // clips.
        for (i in 0..RandomUtil.randomInt(8, 12)) {
            add(SleepAction())
        }
        add(PlayAnimAction("bench/bench_sleep_finish"))
    }

    private fun isSleeping(): Boolean {
        val action = processor.current
        // Only the sleep start clip or a SleepAction count as sleeping; the finish clip and idle
        // clips do not.
        return (action is PlayAnimAction && action.actionName == "bench/bench_sleep_start") ||
            action is SleepAction
    }

    private fun canSitDown(): Boolean {
        // Only variant 0 lets a sitter join, and only before time is up and while no interaction
        // is set.
        return variant == 0 && !timeUp && interaction == null
    }

    // Wakes up and looks at the visitor when disturbed while sleeping
    private fun greetVisitor(visitor: PhysicsActor) {
        // Acts only while track 0 shows the sleep start or sleep loop clip, so a visitor passing
        // an awake grandpa changes nothing; the head then tracks the visitor with duration 8000.
        if (listOf("bench/bench_sleep_start", "bench/bench_sleep").contains(arenaActor.trackNames[0])) {
            human.setHeadVariation(VillageActor.HeadVariation.TARGET, visitor, 8000)
            processor.stop()
            add(PlayAnimAction("bench/bench_sleep_finish"))
            add(PlayAnimAction(IDLE_ANIMS[0]))
            add(PlayAnimAction(IDLE_ANIMS[0]))
            add(PlayAnimAction(IDLE_ANIMS[0]))
        }
    }

    private inner class BenchBehavior : ArenaTarget() {
        init {
            // Targets node 34 with the GRANDPA seat x offset, z offset 65 and direction 1;
            // getValue throws if SeatOffsets has no GRANDPA entry.
            setNodeId(34)
            xOffset = SeatOffsets.getOffsets().getValue(VillagerType.GRANDPA); zOffset = 65.0f
            setDirection(1)
        }

        override fun createDefault(): Script {
            // Reaching the bench target runs this enclosing GrandpaBench script.
            return this@GrandpaBench
        }
    }

    inner class SitAction : Command() {
        private val label = "sit"

        override fun onStart() {
            actions.playAnimation(0, AnimationData("bench/bench_sit", false))
        }

        override fun update(elapsed: Float) {
            advanceTrack(0, elapsed)
            this@GrandpaBench.advanceAnimation(elapsed)
        }

        override fun getName(): String = label
    }

    inner class GetUpAction : Command() {
        private val label = "getup"

        override fun onStart() {
            // Plays the bench_sit clip again with different AnimationData flags from SitAction.
            actions.playAnimation(
                0,
                AnimationData(
                    "bench/bench_sit",
                    false,
                    false,
                    true
                )
            )
        }

        override fun update(elapsed: Float) {
            advanceTrack(0, elapsed)
            this@GrandpaBench.advanceAnimation(elapsed)
        }

        override fun getName(): String = label
    }

    inner class BookFearAction : Command() {
        private val label = "bookFear"

        override fun onStart() {
            bookPresent = false
            actions.playAnimation(0, AnimationData("reading/reaction_fear", false))
        }

        override fun update(elapsed: Float) {
            val entry = arenaActor.trackEntries[0]
            // The book falls at frame 121 of the fear animation (30 fps)
            if (!bookPresent && entry != null && entry.trackTime >= 121.0f / 30.0f) {
                // Setting the flag back stops the dispatch from repeating on later frames; 121 /
                // 30 is about 4.03 seconds of track time.
                bookPresent = true
                eventBus.dispatch(EventBus.Event("book_fall", this@GrandpaBench))
            }
            advanceTrack(0, elapsed)
        }

        override fun getName(): String = label
    }

    inner class BookSurpriseAction : Command() {
        private val label = "bookSurprise"

        override fun onStart() {
            // One of two sound names is picked for each surprise reaction.
            val soundName = RandomUtil.pickRequired(arrayOf("nu_i_nu", "yo_mayo"))
            actor.sound.loadVillageSound("ru/$soundName.ogg", false, 3.0f)
            actions.playAnimation(0, "reading/reaction_surprise", false)
        }

        override fun update(elapsed: Float) {
            advanceTrack(0, elapsed)
        }

        override fun getName(): String = label
    }

    inner class BookLeafThroughAction : Command() {
        private val label = "bookLeafThrough"

        override fun onStart() {
            // The array holds one name, so the pick is always leaf_through1.
            val soundName = RandomUtil.pickRequired(arrayOf("leaf_through1"))
            // The leaf sound is started with a delay of 1200 after the clip begins.
            actor.sound.playPathDelayed(1200L, "$soundName.ogg", false, 1f)
            actions.playAnimation(0, "reading/leaf_through", false)
        }

        override fun update(elapsed: Float) {
            advanceTrack(0, elapsed)
        }

        override fun getName(): String = label
    }

    inner class SleepAction : PlayAnimationCommand("bench/bench_sleep") {
        private val animName = "bench/bench_sleep"

        override fun onStart() {
            // The snore sound starts before the base command starts the sleep clip.
            actor.sound.loadVillageSound("snore.ogg")
            super.onStart()
        }

        override fun getName(): String = animName
    }

    inner class PlayAnimAction(
        val actionName: String
    ) : Command() {
        private val label = "action($actionName)"

        override fun onStart() {
            // Start clips dispatch a sticky music_play event; finish clips remove it and stop the
            // loop.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                eventBus.dispatch(EventBus.Event("music_play", this@GrandpaBench, sticky = true))
            }
            if (music == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                music = actor.sound.loadVillageSound("village_guitar_loop.ogg", true, 2.0f)
            } else if (music == null && actionName == "balalayika/balalayka") {
                music = actor.sound.loadVillageSound("balalaika.ogg", true, 2.0f)
            } else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                eventBus.removePendingOfType("music_play")
                music?.onStop()
            }

            // Played with mix 0.0 on track 0, replacing whatever clip was there.
            actions.playAnimation(
                0,
                AnimationData(
                    actionName,
                    false,
                    mix = 0.0f
                )
            )
        }

        override fun update(elapsed: Float) {
            advanceTrack(0, elapsed)
            this@GrandpaBench.advanceAnimation(elapsed)
        }

        override fun getName(): String = label
    }
}
