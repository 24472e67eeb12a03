package app.ufo

import app.animation.SpineActor
import app.arena.ArenaActor
import app.cat.CatActor
import app.color.ColorVectors
import app.geometry.Vec2
import app.random.RandomUtil
import app.util.AdsState
import app.util.DirectionUtil
import app.village.VillageArena
import app.util.CacheBuster
import rs.core.event.ChangeListener
import script2.DelayScript
import script2.Script
import kotlin.random.Random
import kotlin.random.nextLong

/**
 * Actor for the flying saucer in a village arena; it waits a random delay, then may start an
 * abduction sequence, and repeats.
 */
class Ufo(arena: VillageArena): ArenaActor(arena) {

    private val villageArena = arena

    val arenaData: CatActor get() = villageArena.cat

    init {
        boundsAnimation = animNames.first()
        fallbackSkin = "red"
        name = "ufo"
        assetName = "ufo"
        atlasName = "ufo"
        extraAtlases = arrayOf("ufo" + ".skel")
        setFacing(2)
        scale = 0.8F
        // Offset scales with the actor, so at scale 0.8 the saucer sits at -88 world units.
        worldY = -110F * scale
    }

    fun buildAnimName(direction: Int, name: String): String {
        // Only directions 3 and 4 have abduction clips; any other value throws
        // IllegalArgumentException.
        require(direction == 3 || direction == 4)
        return "abduction/" + DirectionUtil.getDirectionNameLower(direction) +  "/" + name
    }

    /**
     * Full scale only while the sun's elevation lies in (-6, 1]; anywhere else it drops to 0.1.
     */
    val scriptScale: Float get() = if (getSunElevation() <= 1.0 && getSunElevation() > -6.0) 1F else 0.1F

    // how likely the saucer takes the cat on one of its idles (its chance is a tenth of it): the saucer's own dusk scale
    fun getAbductionRate(): Float = scriptScale

    private val listener = object : ChangeListener<Script> {
        override fun onEvent(value: Script) {
            // A cancelled delay must not start an abduction, otherwise a cancelled script would
            // still trigger one.
            if (value.isCancelled) return
            tryStartAbduction()
        }
    }

    override fun onSkinApplied() {
        spineObject.setAnimation(animNames.first())
        skinName = "red"
        val b = bounds
        b.height = b.height + 10f
    }

    override fun onStart() {
    }


    override fun updateDepthColorTransform() {
        applyAmbientColor(layerNames)
    }

    /** Tints only the saucer's body slots [names] for its depth, as the base tints the whole actor. */
    private fun applyAmbientColor(names: Array<String>) {
        if (!isLoaded) return
        val ct = ColorVectors.createVector()
        getContext().computeColorTransform(ct, worldZ / landscapeView.getTransition().scaleFactor)
        for (name in names) spineObject.setSlotColorTransform(name, ct)
    }

    override fun doDispose() {
    }

    /**
     * While the cat is busy a SkipScript runs instead of a new delay; when that finishes this hook
     * runs again and re-checks.
     */
    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        val busy = arenaData.busyProperty.value
        if (busy) {
            runScript(SkipScript())
            return
        }
        runAbductionScript()
    }

    /** Ends the saucer's running scene (the chase ends when the cat is let go); its finish hook waits again. */
    fun finish() {
        script?.finish()
    }

    fun restartAbduction() {
        if (isDisposed) return
        runAbductionScript()
    }

    private fun runAbductionScript() {
        if (isDisposed) return
        // Delay is drawn from 120000..600000 ms and divided by the speed factor, so a factor of 2
        // gives 60000..300000 ms.
        val script = DelayScript(Random.nextLong(scriptTimeout).div(AdsState.speedFactor).toLong())
        script.ticker = getContext().renderer.frameTimer
        script.finishEvent.addListener(listener)
        runScript(script)
    }


    private fun tryStartAbduction() {
        // Above ground an abduction starts only with 1% chance per timeout; otherwise the wait
        // restarts. Below ground it always starts.
        if (!isBelowGround && !(Random.nextFloat() < 0.01F)) {
            runAbductionScript()
            return
        }
        loadAsync {
            startAbductionSequence(this, it)
        }
    }

    companion object {
        private val scriptTimeout = LongRange(120000L, 600000L)

        val animNames = app.cache.NameHasher.names("fly/default_", 2, 1)

        private val layerNames = arrayOf(
            "cap1", "body_bg", "body_f",
        )

        private fun startAbductionSequence(e: Ufo, it: SpineActor) {
            // Each sequence is picked with equal weight 0.5.
            val scriptFactory = RandomUtil.selectRequiredPair<() -> Script>(
                0.5F to { newSequenceA() },
                0.5F to { newSequenceB() }
            )
            val script = scriptFactory.invoke()
            // shown for its turn, as for an abduction (it waits hidden)
            e.activate()
            e.runScript(script)
        }

        private fun newSequenceB(): StubScript {
            return StubScript()
        }

        private fun newSequenceA(): ShotCatalog {
            return ShotCatalog()
        }


        val bodyHeight = 1000F
    }

    private var heightBoneY = 0F
    private var heightHookOwner: Any? = null

    fun updateHeight(y: Float) {
        val bone = checkNotNull(spineObject2.skeleton.findBone("height"))
        // Convert the projected height into the offset of the "height" bone
        val worldY1 = (y / -1150F) * 1009F
        heightBoneY = worldY1
        if (heightHookOwner === spineObject2) return
        heightHookOwner = spineObject2
        // Applied after each skeleton update so the animation cannot overwrite the bone position.
        spineObject2.onPostUpdate.add {
            spineObject2.setBonePosition("height", Vec2(bone.worldX, heightBoneY))
        }
    }
}
