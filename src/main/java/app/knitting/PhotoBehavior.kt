/*
 * Runs a photo scene between grandpa and grandma as a turn-taking loop. onThinkingA queues
 * grandpa's commands and onThinkingB queues grandma's, and the shared count lets only one of them
 * act per call. onEvenStep picks the animation names both scripts use next. pickRandomSettings
 * chooses the pose side and layer, which GrandmaPhotoTask and GrandpaPhotoTask read when they are
 * built to place the pair. Once stepIndex reaches maxCount both scripts queue their endings, reset
 * their activity and call extractAI, while FlashAnimListener ties grandpa's shot animation events
 * to the tint of both actors.
 */
package app.knitting

import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.physics2.BarrierCommand as ClearCommand
import app.physics2.PlayAnimationCommand
import app.random.RandomUtil
import app.random.ActionSequence
import app.util.DirectionUtil.getSignOf
import app.util.DirectionUtil.mirrorDirection
import app.village.VillageTarget
import actor.actions.ExitCommand as ActorCommand
import grandma.GrandmaActor
import grandma.GrandmaBaseScript
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import app.scene.walk.VillageLevel.VillageLevelId as LayerPlacement
import app.cache.NameHasher
import app.random.RandomSource
import rs.core.MpLogger
import script2.Script
import village.GoTargetGrandpaTask

class PhotoBehavior(
    val grandpa: GrandpaActor,
    val grandma: GrandmaActor,
) : ScriptedSceneBase(grandpa, grandma) {

    companion object {
        /**
         * Pose names shared by both actors; onEvenStep reads indices 3 and 4 directly, so this
         * list needs at least five entries.
         */
        private val POSE_ANIMS = NameHasher.names("photo/pose_", 6, 1)
        private val PAUSE_ANIMS = NameHasher.names("photo/pause_", 4, 1)
        private val SWEAT_ANIMS = arrayOf("mini_scene/sweat")
    }

    /**
     * Activity key both photo scripts check on each actor; if either actor no longer has it
     * active, that script walks away and exits.
     */
    val photoTag = "photo"

    /**
     * Either 1 or 2, set by pickRandomSettings; grandpa faces this direction, grandma the mirrored
     * one, and its sign picks which side grandma's 200-unit x offset goes to.
     */
    var poseVariant = 2
        private set

    private var layerPlacement: LayerPlacement = LayerPlacement.ABOVE_ROAD
    /**
     * Step at which both scripts switch to their ending sequences, drawn once per scene from
     * RandomSource.nextInt(10, 20).
     */
    private val maxCount = RandomSource.nextInt(10, 20)
    /**
     * Limits the fatality shot to at most one per scene.
     */
    private var fatalityShown = false
    private var pauseActive = false
    /**
     * These three are lateinit and first assigned in onEvenStep, so no step past zero may run
     * before it; animNamePause is only read while pauseActive is true, which is also the only case
     * that assigns it.
     */
    private lateinit var animNamePause: String
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String

    /**
     * Node id both photo tasks pass to setNodeId: TREE gives 51, while ABOVE_ROAD and any other
     * placement give 0.
     */
    private val layerOffsetComputed: Int
        get() = when (layerPlacement) {
            LayerPlacement.ABOVE_ROAD -> 0
            LayerPlacement.TREE -> 51
            else -> 0
        }

    /**
     * Must run before either photo task is built, since their init blocks read poseVariant and
     * layerPlacement.
     */
    fun pickRandomSettings() {
        poseVariant = if (RandomSource.nextBoolean()) 1 else 2
        val pairs = arrayOf(
            0.5f to LayerPlacement.ABOVE_ROAD,
            0.4f to LayerPlacement.TREE,
        )
        // ActionSequence chooses between the two placements using these weights.
        layerPlacement = ActionSequence(*pairs).pick()
        // When MpLogger.rd is set, both random picks are replaced with ABOVE_ROAD and variant 1.
        if (MpLogger.rd) {
            layerPlacement = LayerPlacement.ABOVE_ROAD
            poseVariant = 1
        }
    }

    override fun onPrepare() {
        // NaN is the same value setFlash passes when the flash goes off, so both actors start from
        // the unflashed tint.
        grandpa.setTint(Float.NaN)
        grandma.setTint(Float.NaN)
    }

    // The grandpa script acts on odd steps, the grandma script on even ones.
    override fun onThinkingA(s: ScriptArenaActor) {
        require(s is GrandpaBase)
        // An even count means it is grandma's turn; acting bumps count so the next call goes to
        // the other script.
        if (count % 2 == 0) return
        count++
        if (stepIndex == 0) {
            s.add(ClearCommand())
            s.addPlay("photo/start")
            return
        }
        // Once stepIndex reaches maxCount, grandpa stops shooting and onPhotoEnded runs after the
        // cleared queue.
        if (stepIndex >= maxCount) {
            s.add(ClearCommand())
            s.addCallback { onPhotoEnded(s, it) }
            return
        }
        // The pause plays before the shot and uses the same name grandma plays in this step.
        if (pauseActive) {
            s.add(ClearCommand())
            s.addPlay(animNamePause)
        }
        s.add(ClearCommand())
        // FlashAnimListener drives the tint of both actors from this animation's flash events.
        s.add(FlashAnimListener(animNameShoot))
    }

    override fun onThinkingB(s: ScriptArenaActor) {
        require(s is GrandmaBaseScript)
        if (count % 2 != 0) return
        count++
        if (stepIndex == 0) {
            s.add(ClearCommand())
            return
        }
        // Grandma's ending is a three-part happy dance, followed by an activity reset.
        if (stepIndex >= maxCount) {
            s.add(ClearCommand())
            s.addPlay("dance/happy/start")
            s.addPlay("dance/happy/default")
            s.addPlay("dance/happy/end")
            s.addCallback { onGrandpaPhotoEnded(s, it) }
            return
        }
        if (pauseActive) {
            s.add(ClearCommand())
            s.addPlay(animNamePause)
        }
        s.add(ClearCommand())
        // Grandma's pose is drawn separately from grandpa's animNameShoot, so the two can differ
        // except when the fatality forces both.
        s.addPlay(animNamePose)
    }

    override fun onEvenStep() {
        // No pause on steps 0 and 1; later steps pause half the time.
        pauseActive = stepIndex > 1 && RandomSource.nextFloat() < 0.5f
        var pauseIndex = -1
        if (pauseActive) {
            pauseIndex = RandomSource.nextInt(PAUSE_ANIMS.size)
            animNamePause = PAUSE_ANIMS[pauseIndex]
        }
        animNameShoot = RandomUtil.pickRequired(POSE_ANIMS)
        animNamePose = RandomUtil.pickRequired(POSE_ANIMS)
        // Pause index 3 limits grandma's pose to POSE_ANIMS[3] or POSE_ANIMS[4], each with an even
        // chance.
        if (pauseIndex == 3) {
            animNamePose = POSE_ANIMS[if (RandomSource.nextBoolean()) 3 else 4]
        }
        // There is a 10% chance per even step until this fires once, and it then overrides both
        // names with the fatality animation.
        if (!fatalityShown && RandomSource.nextFloat() < 0.1f) {
            fatalityShown = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    /**
     * Runs as a callback, so grandpa's end and sweat animations follow whatever was queued before,
     * and only then is his activity reset.
     */
    private fun onPhotoEnded(o: ScriptArenaActor, it: Script) {
        o.addPlay("photo/end")
        o.addPlay(RandomUtil.pickRequired(SWEAT_ANIMS))
        o.arenaActor.resetActivity()
        o.extractAI()
    }

    private fun onGrandpaPhotoEnded(o: ScriptArenaActor, it: Script) {
        o.arenaActor.resetActivity()
        o.extractAI()
    }

    inner class FlashAnimListener(private val animName: String) :
        PlayAnimationCommand(animName) {
        private var flashOn = false

        init {
            onEvent = { onAnimEvent(it) }
        }

        private fun onAnimEvent(name: String) {
            if (name == "flash_on") setFlash(true)
            if (name == "flash_off") setFlash(false)
        }

        private fun setFlash(on: Boolean) {
            // This guard keeps repeated flash_on or flash_off events from re-applying the tint.
            if (flashOn == on) return
            flashOn = on
            grandpa.setTint(if (on) 1f else Float.NaN)
            // Grandma copies grandpa's tint amount so both actors flash together.
            grandma.setTint(grandpa.getTintAmount())
        }
    }

    inner class GrandmaPhotoTask : ArenaTarget() {
        init {
            // Grandma faces opposite to grandpa and stands 200 units to the side given by the sign
            // of poseVariant.
            setDirection(mirrorDirection(poseVariant))
            setNodeId(layerOffsetComputed)
            xOffset = getSignOf(poseVariant).toFloat() * 200f
            snapped = true
        }

        override fun createDefault(): Script =
            object : GrandmaBaseScript("grandma-photo") {
                override fun isWalkAnimAllowed(baseAnim: String): Boolean = false

                override fun onThink() {
                    // If either actor has left the photo activity, this script walks to a new
                    // snapped VillageTarget and exits.
                    if (!actor.isActivityActive(photoTag) || !grandpa.isActivityActive(photoTag)) {
                        val target = VillageTarget()
                        target.snapped = true
                        runScript(GoTargetGrandpaTask(target))
                        add(ActorCommand())
                        return
                    }
                    // Grandma waits in idle while grandpa is still heading to the photo activity.
                    if (grandpa.goingActivity == photoTag) {
                        addPlay("idle/0")
                    }
                }

                override fun onExit() {
                    actor.enterGoingActivity()
                }
            }
    }

    inner class GrandpaPhotoTask : ArenaTarget() {
        init {
            setNodeId(layerOffsetComputed)
            setDirection(poseVariant)
            snapped = true
        }

        override fun createDefault(): Script =
            object : GrandpaBase("grandpa-photo") {
                override fun isWalkAnimAllowed(baseAnim: String): Boolean = false

                override fun onThink() {
                    if (!actor.isActivityActive(photoTag) || !grandma.isActivityActive(photoTag)) {
                        val target = VillageTarget()
                        target.snapped = true
                        runScript(GoTargetGrandpaTask(target))
                        add(ActorCommand())
                        return
                    }
                    // Grandpa scratches his head until grandma arrives; only then does he register
                    // this PhotoBehavior as his interaction.
                    if (grandma.goingActivity == photoTag) {
                        addPlay("mini_scene/scratch_head")
                        return
                    }
                    addCallback { setInteraction(this@PhotoBehavior) }
                }

                override fun onExit() {
                    actor.enterGoingActivity()
                }
            }
    }
}
