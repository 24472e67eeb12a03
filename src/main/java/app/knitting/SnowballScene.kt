/*
 * Runs a snowball fight between grandpa and grandma as a turn-based scene, in which grandpa acts
 * on odd counts and grandma on even ones, and each turn queues commands onto that actor's script.
 * On the first step grandpa walks to, or is placed at, the lane's fight node while grandma throws
 * and teases. Each later step plays one pair of clips from framesByStage. onEvenStep advances the
 * frame and moves from the duel to a grandma-led or grandpa-led stage picked by mirrored, then
 * finally clears frames. Once frames is null, each side's next turn queues its exit run.
 * GrandmaApproach and GrandpaApproach are arena targets whose default scripts hold an actor until
 * both actors share the snowball activity.
 */
package app.knitting

import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.physics2.PlayAnimationCommand
import app.physics2.BarrierCommand as ResetCommand
import app.random.ActionSequence
import app.random.RandomSource
import script2.Script
import app.sound.SoundInstance
import actor.actions.CommandGo
import actor.actions.ExitCommand as CommandWait
import actor.actions.SetModeCommand as SetAnimationAction
import actor.actions.SetAnimationFrameAction
import app.util.DirectionUtil.getSignOf
import app.util.DirectionUtil.mirrorDirection
import app.village.VillageTarget
import grandma.GrandmaActor
import grandma.GrandmaBaseScript
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import rs.core.info
import village.GoTargetGrandpaTask
import app.scene.walk.VillageLevel.VillageLevelId

/**
 * Snowball fight between Grandpa and Grandma.
 */
class SnowballScene(
    grandpa: GrandpaActor,
    grandma: GrandmaActor,
) : ScriptedSceneBase(grandpa, grandma) {

    companion object {
        /**
         * Stage keys into framesByStage; the duel always comes first and is followed by exactly
         * one of the other two stages.
         */
        private const val STAGE_DUEL   = 0
        private const val STAGE_GRANDPA = 1
        private const val STAGE_GRANDMA = 2

        /** Node ids of the fight spot: for lane 2 and for the other lane. */
        private const val ROAD_FRAME_OFFSET = 23
        private const val ROAD_FRAME_BASE   = 48
        private const val BENCH_FRAME_OFFSET = 45
        private const val BENCH_FRAME_BASE   = 25
    }

    /**
     * Activity name that the approach scripts check on both actors to tell whether the fight is in
     * progress.
     */
    val snowballName = "snowball"
    /**
     * Either 1 or 2 after chooseLaneAndSpot; frameFor treats 2 as one node and any other value as
     * the second node.
     */
    var  lane = 2
        private set
    private var  spot  = VillageLevelId.ABOVE_ROAD
    val  roadTile: app.scene.walk.VillageLevel
        get() = villageHolder.getLevel(spot)

    /* ------------------------------------------------------------------ */
    /* Local state                                                         */
    /* ------------------------------------------------------------------ */
    private val grandpa = grandpa

    val grandma = grandma


    private var stage  = STAGE_DUEL
    private var frame  = 0
    /**
     * Set once per scene at 50/50; it picks the second stage and which exit runs each side queues.
     */
    private val mirrored = RandomSource.nextFloat() < 0.5

    /** Node id of the fight spot for the given lane. */
    private fun frameFor(i: Int): Int =    when (spot) {
        // For example, lane 2 above the road gives node 23 and lane 1 gives 48; on the bench they
        // give 45 and 25; any other spot gives 0.
        VillageLevelId.ABOVE_ROAD ->
            if (i == 2) ROAD_FRAME_OFFSET else ROAD_FRAME_BASE
        VillageLevelId.BENCH -> if (i == 2) BENCH_FRAME_OFFSET else BENCH_FRAME_BASE
        else -> 0
    }

    /** Per stage: pairs of (grandpa animation, grandma animation). */

    private val framesByStage = mapOf(
        STAGE_DUEL to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/defeat" to "play_snowballs/miss",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/miss" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/defeat",
        ),
        STAGE_GRANDMA to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/miss_fatality",
            "play_snowballs/throw2" to "play_snowballs/tease2",
            "play_snowballs/final2" to "play_snowballs/final2",
        ),
        STAGE_GRANDPA to arrayOf(
            "play_snowballs/tease2" to "play_snowballs/throw",
            "play_snowballs/miss_fatality" to "play_snowballs/sad",
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/final" to "play_snowballs/final",
        )
    )

    /**
     * Becomes null once the final stage has run out, which sends both sides into their exit runs;
     * it changes only through setStage and onEvenStep.
     */
    private var frames: Array<Pair<String, String>>? = framesByStage[stage]

    private fun getFrameForLane(): Int = frameFor(lane)

    /**
     * Skips the lookup when the stage is unchanged; frame is not reset here, so callers reset it
     * themselves.
     */
    private fun setStage(newStage: Int) {
        if (stage == newStage) return
        stage = newStage
        frames = framesByStage[stage]
    }

    /** Randomly picks the lane (1 or 2) and the spot. */
    fun chooseLaneAndSpot() {
        lane = if (RandomSource.nextBoolean()) 1 else 2
        // Picks the spot from weighted pairs through ActionSequence.pick: 0.5 for the road and 0.4
        // for the bench.
        spot = ActionSequence(
            *arrayOf(
                0.5f to VillageLevelId.ABOVE_ROAD,
                0.4f to VillageLevelId.BENCH)
        ).pick()
    }

    override fun onThinkingA(s: ScriptArenaActor) {
        require(s is GrandpaBase)
        if (count % 2 == 0) return          // grandpa acts on odd turns

        count++

        val grampa =  s.actor as GrandpaActor

        if (stepIndex == 0) {                       // first round
            // Only the x component of the lane's node is used; grandpa keeps his current z.
            val pos =  (localization
                .getNode(getFrameForLane())
                .pos.components[0])

            val loc = Vec2(pos, grampa.worldZ)

            // Without flag 1, grandpa turns around, walks to the spot with stop and wait-cycle
            // set, plays the invite clip and then mirrors his direction again in a callback. With
            // the flag he is placed there at once.
            if (!s.hasFlag(1)) {
                s.add(s.TurnAction(mirrorDirection(grampa.direction)))
                s.add(ResetCommand())
                val gc = CommandGo(loc)
                gc.setStop(true)
                gc.setWaitCycle(true)
                s.add(gc)
                s.add(SnowballAnimation("play_snowballs/invite"))
                s.addCallback { old -> grampa.direction  = mirrorDirection (grampa.direction)  }
            }else {
                grampa.setWorldPositionXZ(loc)
            }

            // Both branches end on grandpa's idle frame.
            s.add(SetAnimationFrameAction(grampa.idleAnimName()))
            return
        }
        val  fr = frames
        if (fr == null) {
            runGrandpaApproach()
        } else {
            s.add(ResetCommand())
            // frame indexes the current stage's array. Grandpa plays the first clip of the pair
            // and grandma the second, so both show the same row on the same step.
            val pair = fr[frame]
            s.add(SnowballAnimation(pair.first))
            return
        }
    }

    override fun onThinkingB(s: ScriptArenaActor) {
        require(s is GrandmaBaseScript)
        if (count % 2 != 0) return          // grandma acts on even turns

        count++

        if (stepIndex == 0) {                       // first round

            // With flag 1, grandma only queues a delay of 100 on the first step, instead of the
            // opening throw and tease.
            if ( s.hasFlag(1)
            ) {
                s.addDelay(100L)
                return
            }
            s.add(ResetCommand())
            s.addPlay("play_snowballs/throw")
            s.addPlay("play_snowballs/tease2")
            return
        }
        val  fr = frames
        if (fr == null) {
            runGrandmaApproach()
        } else {
            s.add(ResetCommand())
            val pair = fr[frame]
            s.add(SnowballAnimation(pair.second))
            return
        }
    }

    override fun onEvenStep() {
        // The frame does not advance while stepIndex is 0 or 1.
        if (stepIndex <= 1) return

        val fr = frames ?: return
        // For example, the duel has five pairs, so after the fifth advance frame equals 5. The
        // stage then switches to grandma-led when not mirrored (four pairs) or grandpa-led
        // otherwise (five pairs), and frame restarts at 0. When the second stage runs out, frames
        // becomes null, and from then on this method returns early.
        frame++
        if (frame == fr.size) {
            if (stage == STAGE_DUEL) {
                setStage(if (!mirrored) STAGE_GRANDMA else STAGE_GRANDPA)
                frame = 0
                return
            }
            frames = null
        }
    }

    /**
     * When the clip starts, this loads a hit sound and logs every animation event with the actor
     * name and the first animation.
     */
    private inner class SnowballAnimation(val animName: String) : PlayAnimationCommand(animName) {
        lateinit var effect: SoundInstance
        private fun logEvent(command: SnowballAnimation, it: String) {
            info("Snowball, event=" + it + ", actor.name=" +  command.script.actor.name + ", animName=" + command.animations[0])
        }

        fun getActorName(): String = this.script.actor.requireName()

        override fun onStart() {
            super.onStart()
            var fxName = "snowball_hit"
            // Together the three tests choose snowball_hit_hard exactly when animName is
            // play_snowballs/final, since that name already differs from defeat and invite; every
            // other clip gets snowball_hit.
            if (animName != "play_snowballs/defeat"
                && (getActorName() != "grandpa" || animName != "play_snowballs/invite")
                && animName == "play_snowballs/final") {
                fxName =  "snowball_hit_hard"
            }

            effect =  arena.soundPool.loadSound("village/$fxName.ogg")
            onEvent = { logEvent(this, it) }
        }
    }

    inner class GrandmaApproach : ArenaTarget() {
        init {
            // Grandma faces the mirror of the lane and uses that direction's node. zOffset is the
            // road tile's baseY minus the node's y plus 1, with no x offset.
            setDirection( mirrorDirection(lane))
            setNodeId(frameFor(getDirection()))
            xOffset = 0.0f
            zOffset = (roadTile.baseY  -
                    localization.getNode(getNodeId()).pos.components[1] + 1)
            snapped = true
        }



        inner class GrandmaSnowballAction(val parent:SnowballScene): GrandmaBaseScript("grandma-snowball")  {
            val scene = parent
            override fun isWalkAnimAllowed(baseAnim: String): Boolean {
                // Grandma's walking is suppressed for snowball and idle clips; grandpa's version
                // below suppresses only snowball clips.
                if (baseAnim.startsWith("play_snowballs") || baseAnim.startsWith("idle")) {
                    return false
                }
                return super.isWalkAnimAllowed(baseAnim)
            }


            val grandpa: GrandpaActor
                get() = villageArena.grandpa

            override fun onThink() {
                // While both actors hold the snowball activity, grandma plays idle/0 if grandpa is
                // going to it and queues nothing otherwise. When either actor lacks it, she walks
                // to a new snapped VillageTarget through GoTargetGrandpaTask and then queues
                // CommandWait.
                if (this.actor.isActivityActive(scene.snowballName) &&
                        this.grandpa.isActivityActive(scene.snowballName))  {
                    if (this.grandpa.goingActivity == scene.snowballName) {
                        addPlay("idle/0")
                    }
                    return
                }

                val vt = VillageTarget()
                vt.snapped = true
                runScript(GoTargetGrandpaTask(vt))
                add( CommandWait())
            }

            override fun onExit() {
                // Leaving this script puts grandma into her going activity.
                this.actor.enterGoingActivity()
            }

        }


        override fun createDefault(): Script {
            return GrandmaSnowballAction(this@SnowballScene)
        }

   }

    inner class GrandpaApproach : ArenaTarget() {
        init {
            setDirection(lane)
            setNodeId(frameFor(getDirection()))
            // Unlike grandma's target, grandpa faces the lane itself and stands 350 units off the
            // node, scaled by getSignOf(lane).
            xOffset = 350.0f * getSignOf(lane)
            zOffset = ( roadTile.baseY  -
                    localization.getNode(getNodeId()).pos.components[1]+1)
            snapped = true
        }

        inner class GrandpaSnowballAction(val parent: SnowballScene): GrandpaBase("grandpa-snowball")  {
            val scene = parent

            override fun isWalkAnimAllowed(baseAnim: String): Boolean {
                if (baseAnim.startsWith("play_snowballs")) {
                    return false
                }
                return super.isWalkAnimAllowed(baseAnim)
            }


            private fun callbackt(
                action: GrandpaSnowballAction,
                snowballScene: SnowballScene,
                it: Script
            ) {
                // Hands the scene to grandpa's action as its interaction.
                action.setInteraction(snowballScene)
            }

            override fun onThink() {
                if (this.actor.isActivityActive(scene.snowballName) &&
                    scene.grandma.isActivityActive(scene.snowballName))  {

                    // If grandma is already going to the fight, grandpa scratches his head;
                    // otherwise he queues a callback that ties this action to the scene.
                    if (scene.grandma.goingActivity == scene.snowballName) {
                        addPlay("mini_scene/scratch_head")
                    } else {
                        addCallback { script -> callbackt(this,scene, script) }
                    }
                    return
                }

                val vt = VillageTarget()
                vt.snapped = true
                runScript(GoTargetGrandpaTask(vt))
                add( CommandWait())
            }

            override fun onExit() {
                this.actor.enterGoingActivity()
            }

        }


        override fun createDefault(): Script {
            return GrandpaSnowballAction(this@SnowballScene)
        }
    }

    /**
     * Casts a's actor to GrandpaActor and queues grandpa's exit onto a.
     */
    private fun runGrandpaApproach() {
        val ctx = a
        val grandpa = ctx.actor as GrandpaActor
        // When mirrored, grandpa runs to x = 200 times the sign of his facing at his current z,
        // then walks and plays the nevermind reaction. Otherwise he turns around, shifts 55 units
        // forward in a callback, runs to 800 units beyond the off-viewport x for his new facing,
        // and waits.
        if (mirrored) {
            ctx.add(SetAnimationAction("run"))
            ctx.add(CommandGo(Vec2(200.0f * getSignOf(grandpa.direction), grandpa.worldZ)))
            ctx.add(SetAnimationAction("walk"))
            ctx.addPlay("reaction/nevermind")
        } else {

            // The flip is assigned now, not queued, so getOffViewportWorldX below already uses the
            // new direction.
            grandpa.direction = mirrorDirection(grandpa.direction)
            ctx.addCallback{ s: Script -> grandpa.worldX = grandpa.worldX +
                getSignOf(grandpa.direction) * 55
            }
            ctx.add(SetAnimationAction("run"))
            ctx.add(
                CommandGo(
                    Vec2(
                        grandpa.getOffViewportWorldX(grandpa.direction) + 800.0f * getSignOf(grandpa.direction),
                        ctx.actor.worldZ
                    )
                )
            )
            ctx.add(CommandWait())

        }
        // Queued after either branch: finishes b unless b's arena actor is playing, then resets
        // grandpa's activity and calls extractAI.
        ctx.addCallback{ s: Script ->
            if (!b.arenaActor.isPlay) {
                b.finish()
            }
            ctx.arenaActor.resetActivity()
            ctx.extractAI()
        }
    }

    private fun runGrandmaApproach() {
        val ctx = b
        val grandma = ctx.actor as GrandmaActor
        // When mirrored, grandma turns at once and runs to 800 units past the off-viewport x for
        // her new facing. Otherwise she runs to the off-viewport x in her current facing and then
        // walks. Both branches reset her activity in a callback before the final CommandWait.
        if (mirrored) {
            grandma.direction = mirrorDirection(grandma.direction)
            ctx.add(SetAnimationAction("run"))
            ctx.add(CommandGo(Vec2(grandma.getOffViewportWorldX(grandma.direction) + 800.0f * getSignOf(grandma.direction), ctx.actor.worldZ)))

            ctx.addCallback { s: Script -> ctx.arenaActor.resetActivity() }
            ctx.add(CommandWait())

        } else {
            ctx.add(SetAnimationAction("run"))
            ctx.add(CommandGo(Vec2(grandma.getOffViewportWorldX(grandma.direction), grandma.worldZ)))
            ctx.add(SetAnimationAction("walk"))
            ctx.addCallback { s: Script -> ctx.arenaActor.resetActivity() }
            ctx.add(CommandWait())

        }
    }
}
