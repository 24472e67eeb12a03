/*
 * Controls grandma while she sits on the bench. doStart queues the sit-down action, subscribes to
 * bus events, registers a grandpa approach and posts a sticky "grandma_bench" event; doFinish
 * unsubscribes and drops pending events of that type. Each think starts any pending unfinished
 * interaction and clears it, then queues bench/idle, or bench/end plus startActivity once the idle
 * time limit has passed. Idle actions broadcast interaction requests, and accepted GrandpaBench
 * responses pick one of two sleep sequences. Head turning follows tractor appear/disappear events,
 * road and bark warnings, and grandpa coming near.
 */
package grandma

import app.arena.ActorPairController
import app.arena.ArenaTarget
import app.arena.EventBus
import app.arena.ScriptArenaActor
import app.cat.CatBaseActivity
import app.knitting.BenchSleepTransition as BenchSleepAlt
import app.knitting.BenchSleepSequence
import app.physics2.Command
import report.ErrorReporter
import seating.SeatOffsets
import script2.Script
import app.util.AdsState
import app.village.VillagerType
import grandpa.GrandpaArtist
import grandpa.GrandpaBench
import rs.core.MpLogger
import rs.core.p
import rs.lib.mp.gl.actor.PhysicsActor
import village.VillageActor
import village.dog.behavior.DogScript

/**
 * The main control script for grandma on the bench.
 */
class GrandmaBenchScript : GrandmaBaseScript, EventBus.Listener<EventBus.Event> {
    /**
     * Set only in onThink when the elapsed time exceeds idleTimeLimit and never reset, so from
     * then on canRespond answers 0 and every think ends the sitting.
     */
    private var finishRequested = false
    /**
     * Counts accepted grandpa responses; BenchActionScript stops sending interaction requests once
     * this reaches 2.
     */
    private var interactionCount: Int = 0
    private val benchAnimations: Array<String> = arrayOf("bench/start", "bench/end", "bench/idle", "bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4", "monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")
    /**
     * goTarget always returns this one lazily built seat target, and its setter ignores the
     * assigned value.
     */
    private val actorProvider by lazy { GrandmaBenchActor() }

    constructor() : super("grandma_bench") {
    }

    override var goTarget: ArenaTarget?
        get() = actorProvider
        set(value) {}

    override fun isHandTrackAllowed(baseAnim: String): Boolean {
        // Bench animations and any cat/pet animation never get a hand track overlay; other names
        // defer to the base rule.
        if (baseAnim in benchAnimations) return false

        if (baseAnim.startsWith("cat/pet")) return false

        return super.isHandTrackAllowed(baseAnim)
    }

    override fun onStart() {
        super.onStart()

        p("ScriptGrandmaBench.requestFinish()")
    }

    override fun onEvent(event: EventBus.Event) {
        handleEvent(event)
    }

    fun handleEvent(event: EventBus.Event) {
        p("===" + actor.name + ".onEvent(" + event.type + ")")
        when (event.type) {
            "appear" -> {
                // checkNotNull throws IllegalStateException when an event arrives without a
                // sender.
                val e = checkNotNull(event.sender)
                if (e.actor.name == "tractor") {
                    human.setHeadVariation(VillageActor.HeadVariation.TARGET, e.actor)
                }
            }

            "beware_road", "dog_bark" -> {
                walkTowardsTarget(checkNotNull(event.sender?.actor))
            }

            "disappear" -> {
                val e = checkNotNull(event.sender)
                // The head resets only if it is still aimed at this tractor, so a newer target is
                // kept.
                if (e.actor.name == "tractor" && human.headTarget == e.actor) {
                    human.setHeadVariation(VillageActor.HeadVariation.RANDOM)
                }
            }

            "interaction_response" -> {
                val e = checkNotNull(event.sender)
                // A delay of 1 marks acceptance; responses with 0, or from other senders, change
                // nothing.
                if (e is GrandpaBench && event.delay == 1) {
                    interactionCount++
                    if (random.nextInt(2) == 0) {
                        setInteraction(BenchSleepSequence(e, this, ActorPairController.StartMode.BOTH))
                    } else {
                        setInteraction(BenchSleepAlt(e, this, ActorPairController.StartMode.BOTH))
                    }
                }
            }

            "interaction_request" -> {
                p("ScriptGrandmaBench, interaction-request...")
                val e = checkNotNull(event.sender)
                // An artist grandpa is always answered 1, without checking canRespond; grandma's
                // own dog and the CatGrandmaPet activity get 1 only when canRespond holds, and
                // other senders get no reply.
                if (e.actor == villageArena.grandpa && (villageArena.grandpa.getCurrentScript() is GrandpaArtist)) {
                    p("ScriptGrandmaBench, interaction-request artist")
                    eventBus.dispatch(EventBus.Event("interaction_response", this, 1))
                } else if (e is DogScript && e.getOwner() == grandma) {
                    p("ScriptGrandmaBench, interaction-request dog")
                    eventBus.dispatch(EventBus.Event("interaction_response", this, if (canRespond()) 1 else 0))
                } else if (e is CatBaseActivity && e.scriptId == "CatGrandmaPet") {
                    p("ScriptGrandmaBench, interaction-request cat")
                    eventBus.dispatch(EventBus.Event("interaction_response", this, if (canRespond()) 1 else 0))
                }
            }

            else -> {}
        }
    }

    private fun walkTowardsTarget(target: PhysicsActor) {
        // The head turns only while track 0 plays bench/start or bench/idle.
        if (listOf("bench/start", "bench/idle").contains(arenaActor.trackNames[0])) {
            human.setHeadVariation(VillageActor.HeadVariation.TARGET, target, 8000)
        }
    }

    private fun canRespond(): Boolean {
        // Responding needs grandma spawned, no finish requested and no pending interaction.
        return grandma.isSpawned && !finishRequested && getInteraction() == null
    }

    protected override fun onThink() {
        if (!grandma.isSpawned) {
            val e: RuntimeException = IllegalStateException("Grandma is not spawned unexpectedly")
            // With the banner shown the missing spawn is fatal; otherwise it is reported and
            // grandma is re-added to the layer before thinking continues.
            if (AdsState.bannerShown) throw e

            ErrorReporter.logException(e)
            grandma.addToLayer()
        }

        val interaction = getInteraction()
        // The slot is cleared whether or not the interaction was started, so finished interactions
        // are dropped and each pending one is started at most once.
        if (interaction != null && !interaction.isFinished) {
            getInteraction()?.start()
        }
        setInteraction(null)

        // idleTimeLimit is 10 s when MpLogger.rd is set, otherwise 180 s; for example, at 181 s
        // elapsed the finish is requested.
        if (elapsedSeconds > idleTimeLimit) {
            finishRequested = true
        }

        if (finishRequested) {
            addAction(BenchActionScript("bench/end"))

            startActivity()

            // Returning here keeps bench/idle from being queued after bench/end.
            return
        }

        addAction(BenchActionScript("bench/idle"))
    }

    protected override fun onApproach(data: ScriptArenaActor.ApproachData) {
        val dist = checkNotNull(data.dist)
        // checkNotNull throws if the approach data has no actor; only grandpa turns the head.
        if (dist.name == "grandpa") walkTowardsTarget(dist)
    }

    protected override fun doFinish() {
        p("ScriptGrandmaBench.doFinish()")
        eventBus.unsubscribeAll(this)
        // Removing pending "grandma_bench" events drops the sticky event posted in doStart.
        eventBus.removePendingOfType("grandma_bench")
    }

    protected override fun doStart() {
        scriptCommands.setEnabled(false)
        excludedActors.add(villageArena.grandpa)

        val sitOnBenchScript: Command = BenchActionScript("bench/start")
        addAction(sitOnBenchScript)

        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)

        eventBus.subscribe("interaction_request", this)
        eventBus.subscribe("interaction_response", this)

        // Grandpa coming within radius 100 triggers onApproach.
        addApproach(ScriptArenaActor.ApproachData("grandpa", radius = 100f))

        eventBus.dispatch(EventBus.Event("grandma_bench", this, sticky = true))
    }

    override fun getRotationAnim(walkAnim: String, rotate: Boolean): String? {
        // Only bench/start and bench/end are handled here: rotation/0 when rotating, otherwise
        // null.
        if ("bench/start" != walkAnim && "bench/end" != walkAnim) {
            return super.getRotationAnim(walkAnim, rotate)
        }

        if (rotate) {
            return "rotation/0"
        } else {
            return null
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving bench/end blends over 0.25 s.
        if (cur == "bench/end") {
            return 0.25f
        }

        return super.getTransitionTime(cur, next)
    }

    /**
     * Plays the named animation once on track 0 and finishes when that track's entry is complete.
     */
    inner class BenchActionScript(private val actionName: String) : Command() {
        private val actionKind: String = "action"

        override fun start() {
            this@GrandmaBenchScript.actions.playAnimation(0, actionName, false)
            // Only bench/idle sends requests, and only while fewer than two interactions have been
            // accepted; the script's flags go as the third argument.
            if (actionName == "bench/idle" && interactionCount < 2) {
                this@GrandmaBenchScript.eventBus.dispatch(EventBus.Event("interaction_request", this@GrandmaBenchScript, this@GrandmaBenchScript.flags))
            }
        }

        override fun update(dt: Float) {
            // the action ends with its animation
            if (actor.trackEntries[0]?.isComplete != false) finish()
            advanceTrack(0, dt)
        }

        /**
         * Every instance returns "action", whatever animation it plays.
         */
        override fun getName(): String {
            return actionKind
        }
    }

    /**
     * Seat target at node 34 that maps back to this script; getValue throws if SeatOffsets has no
     * GRANDMA entry.
     */
    private inner class GrandmaBenchActor : ArenaTarget {
        protected override fun createDefault(): Script {
            return this@GrandmaBenchScript
        }

        constructor() : super() {}

        init {
            setNodeId(34)
            xOffset = SeatOffsets.getOffsets().getValue(VillagerType.GRANDMA)
            zOffset = 65f
            setDirection(1)
            snapped = true
        }
    }

    companion object BenchConstants {
        private val idleTimeLimit = if (MpLogger.rd) 10f else 3f * 60f
        /**
         * A subset of benchAnimations, so wake-up animations also get no hand track.
         */
        val wakeUpAnimations: Array<String> = arrayOf("bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4")
    }
}
