/*
 * Runs a scripted roof scene for the cat. onActivate places the cat on the front zone, sets its
 * pseudoZ, picks one of three endings at random and queues the start animation. onThink then
 * queues a random number of roof idles, a sit turn and the chosen ending's steps, and ends with
 * FinishTask. onActivate must run first, because it sets idleRepeatCount and fallMode. Callbacks
 * queued among the plays move the cat to where each ending leaves it, and onDeactivate clears the
 * activity and the depth override.
 */
package app.cat

import app.physics2.ActionRequest
import app.arena.FinishTask
import app.arena.ScriptStarter
import app.geometry.Vec2
import app.random.RandomUtil
import app.random.RandomSource
import app.util.CacheBuster
import app.animal.CatRoutines
import app.house.HouseArea
import app.region.RegionId
import script2.Script
import rs.lib.mp.spine.SpineTrackEntry
import actor.actions.CommandGo

class CatRoofLifeScene : CatBaseActivity("CatRoofLife") {
    /**
     * Selects which ending onThink queues. onActivate picks a new one each time, so the
     * BACKYARD_FALL default holds only until then.
     */
    private enum class FallMode {
        CHIMNEY_FALL,
        BACKYARD_FALL,
        BENCH_FALL
    }

    companion object Companion {
        private val idleAnimNames = app.cache.NameHasher.names(
            "scene/on_roof/idle_a",
            2,
            1
        )
    }

    /**
     * Sets how many random roof idles onThink queues before the sit turn. It is redrawn in each
     * onActivate.
     */
    private var idleRepeatCount = 0
    private var fallMode = FallMode.BACKYARD_FALL

    // Outside Russia the "_inter" variants of the animations are used.
    private fun localizeAnimName(name: String): String {
        return if (getHost().getContext().getLocale().getRegionId() === RegionId.RUSSIA) name else name + "_inter"
    }

    override fun onThink() {
        // When idleRepeatCount is zero the loop queues nothing, and the scene goes straight to the
        // sit turn.
        for (i in 0 until idleRepeatCount) {
            addPlay(localizeAnimName(RandomUtil.pickRequired(idleAnimNames)))
        }
        addPlay(localizeAnimName("scene/on_roof/turn_sit"))
        when (this.fallMode) {
            FallMode.BACKYARD_FALL -> {
                addPlay(localizeAnimName("scene/on_roof/down"))
                addCallback { placeInBackyard(it) }
            }
            FallMode.CHIMNEY_FALL -> {
                addPlay(localizeAnimName("scene/on_roof/down_chimney"))
                // The chimney fall and the plays after it skip localizeAnimName, so they use the
                // same name in every region.
                addPlay("scene/on_roof/chimney_fall")
                addDelay(1000)
                // placeOnRoof sets worldX to 0, and benchEnterAction then adds 350, so the cat
                // ends this ending at x 350 on the bench.
                addCallback { placeOnRoof(it) }
                add(ActionRequest("scene/on_roof/chimney_black"))
                addCallback { benchEnterAction(it) }
            }
            FallMode.BENCH_FALL -> {
                val f = getNavigation().getPoint(34).getTransform().getValues()[1]
                // The fail play is an anonymous ActionRequest whose execute hooks updateDepth
                // through onExecute, so the depth can change partway through the animation.
                add(
                    object : ActionRequest(localizeAnimName("scene/on_roof/fail")) {
                        // Past frame 20 (at 30 fps) the cat is drawn at the bench depth.
                        private fun updateDepth(scene: CatRoofLifeScene) {
                            // checkNotNull throws IllegalStateException if track 0 holds no entry.
                            val entry: SpineTrackEntry = checkNotNull(getActor().getSpineObject().getTracks()[0])
                            // A track time of 0.69 s gives 20.7, which truncates to 20 and changes
                            // nothing; 0.7 s gives 21, which switches the depth.
                            if ((entry.getTrackTime() * 30).toInt() > 20) {
                                scene.cat.pseudoZ = 1219f
                            }
                        }

                        override fun execute() {
                            super.execute()
                            onExecute { updateDepth(this@CatRoofLifeScene) }
                        }
                    }
                )
                // The count of fail_idle plays is drawn fresh each time onThink runs.
                for (i in 0 until RandomSource.Default.nextInt(1, 5)) {
                    addPlay("scene/on_roof/fail_idle")
                }
                // This sets pseudoZ back to NaN before the fall, the same value onDeactivate
                // leaves.
                addCallback { restoreDepth(it) }
                addPlay("scene/on_roof/fall")
                addCallback { walkAcrossBench(it) }
            }
        }
        add(FinishTask())
    }

    private fun benchEnterAction(it: Script) {
        this.cat.setLocation(HouseArea.ActorLocation.BENCH)
        cat.worldX = (cat.worldX + 350f)
        this.cat.direction = 2
        this.cat.playAnimation("idle/default")
        addScript(CatRoutines.Start())
    }

    private fun restoreDepth(it: Script) {
        this.cat.pseudoZ = Float.NaN
    }

    private fun walkAcrossBench(it: Script) {
        this.cat.playAnimation("idle/default")
        this.cat.setLocation(HouseArea.ActorLocation.BENCH)
        this.cat.worldX = 15f
        this.cat.worldZ = this.arena.getZones().getFront().getZ()
        this.cat.direction = 2
        this.cat.getTrackNames()[0] = ""
        this.cat.setGait("walk")
        // The cat walks to getOffsetPosition() shifted by 100 on X, after walkAcrossBench has
        // placed it at x 15 on the front zone.
        add(CommandGo(getOffsetPosition() + Vec2(100f, 0f)))
    }

    private fun placeInBackyard(it: Script) {
        this.cat.playAnimation("idle/default")
        this.cat.setLocation(HouseArea.ActorLocation.BACKYARD)
        this.cat.worldX = 0f
        this.cat.worldZ = this.arena.getZones().getBackyard().getZ()
        this.cat.direction = if (RandomSource.Default.nextBoolean()) 1 else 2
    }

    private fun placeOnRoof(it: Script) {
        this.cat.worldX = 0f
        this.cat.worldZ = this.arena.getZones().getFront().getZ()
    }

    override fun onDeactivate() {
        // This clears the pseudoZ set in onActivate or by the bench fail, so an interrupted scene
        // does not leave the cat at roof depth.
        this.cat.resetActivity()
        this.cat.pseudoZ = Float.NaN
    }

    override fun onActivate() {
        this.idleRepeatCount = RandomSource.Default.nextInt(3)
        this.cat.setActivity("cat_roof")
        this.fallMode = RandomUtil.pickRequired(arrayOf(FallMode.CHIMNEY_FALL, FallMode.BACKYARD_FALL, FallMode.BENCH_FALL))
        // A hidden cat is not activated, but it is still turned and placed below.
        if (!this.cat.isHidden()) this.cat.activate()
        this.cat.direction = 2
        this.cat.setWorldPositionXZ(Vec2(15f, this.arena.getZones().getFront().getZ()));
        this.cat.pseudoZ = 1221f
        addPlay(localizeAnimName("scene/on_roof/start"));
    }

    /**
     * Starts the scene with the cat in the backyard at x 0, and the scene cannot be interrupted.
     * Each createScript builds a new scene, so its random choices are drawn again.
     */
    class Factory : ScriptStarter() {
        init {
            setStartLocation(HouseArea.ActorLocation.BACKYARD)
            setStartX(0f)
            setInterruptible(false)
        }

        override fun createScript(): Script {
            return CatRoofLifeScene()
        }
    }
}
