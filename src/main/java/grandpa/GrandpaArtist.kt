/*
 * Runs a grandpa painting scene in one of two variants: 1 is the Mona Lisa and 0 is the summer
 * tree. For variant 1, doStart sends an interaction request and falls back to variant 0 unless
 * flag 2 is set or a non-zero reply has already arrived. It then places or routes the actor to
 * node 7 or node 46. onEvent stores grandma's reply, and a reply of 1 creates a paired interaction
 * that onThink starts before it queues the painting, move, idle, home-in and finish commands. The
 * animation name, transition time and speed overrides pick variant-specific walk clips and make
 * the cuts around the start, finish and home clips instant.
 */
package grandpa

import app.geometry.Vec2
import app.knitting.MonaLisaTransition as ActorInteraction
import app.physics2.Command
import app.util.DirectionUtil
import app.cache.NameHasher
import rs.core.MpLogger
import rs.core.p
import app.arena.ActorPairController
import app.arena.EventBus
import app.arena.FinishTask
import actor.actions.IdleAction
import actor.actions.MoveAction
import actor.actions.RouteToNodeAction
import village.AnimationActions

class GrandpaArtist(private var variant: Int) : GrandpaBase("grandpa_artist"), EventBus.Listener<EventBus.Event> {
    /**
     * Grandma's reply code from the latest interaction_response; doStart reads it right after
     * dispatching the request, and 0 there turns variant 1 into variant 0 unless flag 2 is set.
     */
    private var interactionResult = 0
    /**
     * Set when an ArtistAction starts with the id artist/monalisa/start; the next ArtistAction to
     * start clears it and mirrors direction2 once.
     */
    private var actionPending = false
    private val initialized = true

    public override fun isReadyToRun(): Boolean {
        // The sounds load when first played and no pose source is shown: nothing to wait for.
        return true
    }

    override fun onEvent(event: EventBus.Event) {
        if (MpLogger.rd && this.isLogging) {
            p("===" + this.actor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "interaction_response") {
            // A response without a sender throws here instead of being ignored.
            val actor = event.sender?.let { it } ?: error("Required value was null.")
            if (actor.actor == villageArena.grandma) {
                // The reply code arrives in the event's delay field; only the value 1 creates the
                // interaction, and other values are just stored.
                this.interactionResult = event.delay
                if (this.interactionResult == 1) {
                    this.interaction = ActorInteraction(this, actor, ActorPairController.StartMode.NONE)
                    return
                }
            }
        }
    }

    public override fun getAnimationName(f: Float, forTransition: Boolean): String {
        // Only the walk base animation is overridden, with f below 20 counted as straight and 20
        // or more as diagonal. For example, f=30 with forTransition gives artist/diagonal_walk_45
        // in both variants, and without it gives the variant's diagonal_walk_from_45 clip.
        if (arenaActor.currentBaseAnimation == "walk") {
            if (forTransition) {
                if (f < 20.0f) {
                    // When the transition goes into a straight walk, direction2 of 1 keeps the
                    // plain walk; any other direction uses the variant's walk2 clip.
                    return if (direction2 == 1) "artist/walk" else if (this.variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                }
                return "artist/diagonal_walk_45"
            } else if (f < 20.0f) {
                return "artist/walk"
            } else {
                return if (this.variant == 1) "artist/monalisa/diagonal_walk_from_45" else "artist/diagonal_walk_from_45"
            }
        } else {
            return super.getAnimationName(f, forTransition)
        }
    }

    public override fun getTransitionTime(cur: String, next: String): Float {
        // Checks run in order and the first match wins; any transition into or out of
        // artist/monalisa/finish is instant, and anything unmatched goes to the base class.
        if (cur == "" && next == "artist/start") {
            return 0.0f
        }
        if (next == "artist/home_out") {
            return 0.0f
        }
        if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") {
            return 0.0f
        }
        if ((cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") || ((cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") || (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45"))) {
            return 0.0f
        }
        if (cur == "artist/monalisa/start") {
            return 0.0f
        }
        if (cur != "artist/monalisa/finish" && next != "artist/monalisa/finish") {
            return super.getTransitionTime(cur, next)
        }
        return 0.0f
    }

    override fun onThink() {
        // A pending interaction is started at most once, because the field is cleared right after,
        // whether it started or was already finished.
        if (this.interaction != null && !this.interaction!!.isFinished) {
            this.interaction?.start()
        }
        this.interaction = null
        // Variant 1 skips this block and goes straight to the move, idle and home-in steps below.
        if (this.variant == 0) {
            // Paint the summer tree in six steps, sometimes pausing before a step
            addCommand(ArtistAction("artist/start"))
            for (i in 0 until 6) {
                // Each of the six steps has a one-in-three chance of an idle clip first, so this
                // block queues 8 to 14 ArtistActions.
                if (this.random.nextInt(3) == 0) {
                    addCommand(ArtistAction(summerTreeIdleAnims[i]))
                }
                addCommand(ArtistAction(summerTreePaintAnims[i]))
            }
            addCommand(ArtistAction("artist/summer_tree/finish"))
        }
        addCommand(MoveAction(2))
        addCommand(IdleAction())
        val homeIn: AnimationActions.AnimationBuilder = GrandpaActor.HomeInAction(this.grandpa)
        // The home-in is queued disabled, and its pending pair is the variant's home_in clip with
        // artist/home_in.
        homeIn.isEnabled = false
        homeIn.pendingAnim = (if (variant == 1) Pair("artist/monalisa/home_in", "artist/home_in") else Pair("artist/summer_tree/home_in", "artist/home_in"))
        addCommand(homeIn)
        addCommand(FinishTask())
    }

    override fun doStart() {
        // This 1.2 scale is also the playback rate of every walk clip, through getAnimationSpeed.
        arenaActor.speedScale = 1.2f
        scriptCommands.setDamping(0.1f)
        if (this.variant == 1) {
            eventBus.subscribe("interaction_response", this)
            eventBus.dispatch(EventBus.Event("interaction_request", this, this.flags))
            if (!hasFlag(2) && this.interactionResult == 0) {
                this.variant = 0
            }
        }
        val p: Vec2
        val node: Int
        // The variant is read again after the possible fallback, so a downgraded Mona Lisa run
        // goes to node 46 at the origin offset.
        if (this.variant == 1) {
            p = Vec2(-100.0f, -20.0f)
            node = 7
        } else {
            p = Vec2(0.0f, 0.0f)
            node = 46
        }
        // Flag 1 places the actor at once, facing direction 1, and skips the scale reset and the
        // route.
        if (hasFlag(1)) {
            direction2 = 1
            placeAt(node, p)
            return
        }
        arenaActor.defaultScale = 1f
        addCommand(RouteToNodeAction(node, p, true))
    }

    override fun onStop() {
        // Removes the interaction_response subscription that doStart makes for variant 1.
        this.eventBus.unsubscribeAll(this)
    }

    override fun onEnter() {
        super.onEnter()
    }

    /**
     * Plays one clip on track 0 with the velocity zeroed, and advances that track on each update.
     */
    inner class ArtistAction(private val actionId: String) : Command() {
        private val actionLabel = "action($actionId)"

        override fun start() {
            scriptCommands.velocity[0] = 0.0f
            scriptCommands.velocity[1] = 0.0f
            scriptCommands.velocity[2] = 0.0f
            if (actionPending) {
                actionPending = false
                direction2 = DirectionUtil.mirrorDirection(this@GrandpaArtist.direction2)
            }
            // This is set after the check above, so the clip after artist/monalisa/start plays
            // mirrored, not the start clip itself.
            this@GrandpaArtist.actionPending = actionId == "artist/monalisa/start"
            actions.playAnimation(0, actionId, false)
        }

        override fun update(f: Float) {
            advanceTrack(0, f)
        }

        override fun getName(): String {
            return this.actionLabel
        }
    }

    public override fun getAnimForSlot(i: Int): Pair<String, String> {
        // Only slot 1 is accepted; any other index throws IllegalArgumentException.
        require(i == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    companion object {
        /**
         * onThink's loop indexes the summer-tree arrays from 0 to 5, so each needs at least six
         * entries.
         */
        private val summerTreePaintAnims = NameHasher.names("artist/summer_tree/paint_", 6, 1)
        private val summerTreeIdleAnims = NameHasher.names("artist/summer_tree/idle_", 6, 1)
        private val monaLisaIdleAnims = NameHasher.names("artist/monalisa/idle_", 7, 1)
        private val monaLisaPaintAnims = NameHasher.names("artist/monalisa/paint_", 6, 1)

        fun getMonaLisaIdleAnims(): Array<String> {
            return monaLisaIdleAnims
        }

        fun getMonaLisaPaintAnims(): Array<String> {
            return monaLisaPaintAnims
        }
    }

    /**
     * Matches every walk clip that getAnimationName can return, so all of them play at speedScale.
     */
    private fun isWalkAnim(s: String): Boolean {
        return s == "artist/walk" || s == "artist/summer_tree/walk2" || s == "artist/monalisa/walk2" || s == "artist/diagonal_walk_45" || s == "artist/monalisa/diagonal_walk_from_45" || s == "artist/diagonal_walk_from_45"
    }

    public override fun getAnimationSpeed(track: Int, animationName: String): Float {
        if (isWalkAnim(animationName)) {
            return arenaActor.speedScale
        }
        return super.getAnimationSpeed(track, animationName)
    }
}
