/*
 * Drives one tractor pass across the village arena as a script on a TractorActor. updateDirection
 * picks road, direction, speed and body. onActivate2 then sizes the stride from speed, picks a
 * variant (no cart, cistern or trailer), sets the start position and runs a CommandGo to its
 * target. It also starts the engine loop and dispatches a beware_road event. onEnter loads the
 * chosen cart asynchronously; onUpdate keeps it behind the tractor, drives headlights from
 * darkness and mixes the positional sound, and release disposes the cart, the sound and any
 * pending event.
 */
package village.tractor

import actor.actions.CommandGo
import actor.actions.MoveAction
import app.animation.AnimationData
import app.animation.SpineActor
import app.arena.ArenaActor
import app.arena.EventBus
import app.arena.FinishTask
import app.arena.ScriptArenaActor
import app.color.ColorVectors
import app.physics2.Command
import app.geometry.Vec2
import app.random.ActionSequence
import app.random.RandomUtil
import app.scene.walk.VillageLevel
import app.sound.SoundInstance
import app.sound.SoundPool2
import app.thunder.CompassDirection
import app.util.DirectionUtil
import app.village.VillageArena
import kotlin.random.Random

class VillageTractor : ScriptArenaActor("tractor") {
    private val tractor: TractorActor
        get() = actor as TractorActor
    /**
     * Set only in setupSound from onActivate2; release and onUpdate read it, and lateinit throws
     * if they run first.
     */
    private lateinit var soundLoop: SoundInstance
    private var attachedCart: SpineActor? = null
    private var cisternName: String = ""
    private val worldZTarget: Float
        get() = roadPoint.z

    override fun onThink() {
        runScript(FinishTask())
    }

    override fun onEnter() {
        super.onEnter()
        // Variant 1 adds a cistern cart and 2 a trailer; any other value, including the initial
        // -1, adds none. Each cart is attached in its load callback.
        when (variant) {
            1 -> {
                val cart = ArenaActor(arena)
                cart.setAssetName("tractor")
                cart.setAtlasName("cistern")
                cart.setExtraAtlases(arrayOf("cistern.skel"))

                cart.setBoundsAnimation("move")
                cart.scale = actor.scale
                cart.loadAsync { initCisternCart(cart, it) }
            }
            2 -> {
                val cart = ArenaActor(arena)
                cart.setAssetName("tractor")
                cart.setAtlasName("trailer")
                cart.setExtraAtlases(arrayOf("trailer.skel"))

                cart.setBoundsAnimation("move")
                cart.scale = actor.scale
                cart.loadAsync { initTrailerCart(cart, it) }
            }
        }
    }

    private fun initCisternCart(cart: ArenaActor, spineActor: SpineActor) {
        applyShadowColors(cart)
        cart.setSkinName(cisternName)
        cart.spineObject.setAnimation(0, "move", true, false)
        // An x scale equal to the direction's sign flips the Text_base bone horizontally whenever
        // the sign is -1.
        cart.spineObject.setBoneScale("Text_base", Vec2(DirectionUtil.getSignOf(tractor.direction).toFloat(), 1f))
        container.addChild(cart)
        cart.isVisible = true
        attachedCart = cart
    }

    /**
     * Tints both cart shadow slots with the backdrop colour, as TractorActor does for its own
     * shadow slot.
     */
    private fun applyShadowColors(actor: SpineActor) {
        val spineObject = actor.spineObject
        spineObject.setSlotColor4("shadow_cart", spineRoot.backdropColor)
        spineObject.setSlotColor4("shadow_cart2", spineRoot.backdropColor)
    }

    private fun initTrailerCart(cart: ArenaActor, spineActor: SpineActor) {
        applyShadowColors(cart)
        cart.spineObject.setAnimation(0, "move", true, false)
        container.addChild(cart)
        cart.isVisible = true
        attachedCart = cart
    }

    /**
     * Every track plays at speedFactor, so 1.3 runs all animations 30 percent faster.
     */
    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        return speedFactor
    }

    val arena: VillageArena
        get() = spineRoot as VillageArena

    val roadPoint: VillageLevel
        get() = arena.levels[roadType]

    override fun onCommandStart(v: Command) {
        super.onCommandStart(v)
        actions.put(1, AnimationData(TractorActor.skinNames[1]))
    }

    /**
     * Randomly picks road, direction, speed and body skin
     */
    fun updateDirection() {
        // The road is re-picked only after setUseBackyard(true); otherwise roadType keeps its
        // value, ROAD by default.
        if (useBackyard) {
            roadType = ActionSequence(
                0.3f to VillageLevel.VillageLevelId.BACKYARD,
                0.9f to VillageLevel.VillageLevelId.ROAD
            ).pick()
        }

        tractor.direction = if (Random.nextBoolean()) 1 else 2
        // speedFactor lies in [0.5, 1.5): a draw of 0.8 gives 1.3, which later means a step size
        // of 650 and allows the trailer. About one tractor in ten gets the pig body.
        speedFactor = Random.nextFloat() * 1.0f + 0.5f
        tractor.bodyType = if (Random.nextFloat() < 0.1f) "man/pig" else "man/blue"
    }

    fun setUseBackyard(value: Boolean) {
        useBackyard = value
    }

    override fun release() {
        tractor.onDeactivate()
        attachedCart?.dispose()
        soundLoop.dispose()
        // Drops any beware_road event still queued from onActivate2.
        eventBus.removePendingOfType("beware_road")
    }

    private var useBackyard = false
    private var roadType = VillageLevel.VillageLevelId.ROAD
    private var variant = -1

    override fun onVisibilityChanged(value: Boolean) {
        if (isActiveNow) {
            updateSoundLoop()
        }
    }

    private fun updateSoundLoop() {
        soundLoop.setPaused(!isAudible)
    }

    override fun onActivate2() {

        tractor.shadowName = "default_big_dirt"
        tractor.setStepSize(500.0f * speedFactor)
        tractor.setLocked(true)

        resetAnimation()

        // The trailer, variant 2, is offered only when speedFactor exceeds 1, so pickRequired
        // chooses among two or three options.
        val choices = arrayListOf(0, 1)
        if (speedFactor > 1) choices.add(2)
        variant = RandomUtil.pickRequired(choices.toTypedArray())



        if (variant == 1) {

            val windDirection = renderContext.context.weather.getWindDirection()
            // The name is picked only while cisternName still holds its initial value, so it stays
            // fixed across activations of this script. West wind or snow allows only Cistern_2;
            // otherwise one of three is drawn.
            if (cisternName == "") {
                cisternName = (
                    if (windDirection == CompassDirection.WEST || renderContext.context.settings.state.isSnowy) listOf(
                        "Cistern_2"
                    ) else listOf("Cistern_1", "Cistern_3", "Cistern_2")
                ).random(Random)
            }
        }

        // z comes from the road level. x starts at worldXFor the mirrored direction2, then moves
        // against the travel sign by 400 in darkness and by maxDistance without flag 1. With sign
        // +1 and both shifts, x0 becomes x0 - 1400.
        actor.setWorldZ(worldZTarget)
        actor.setWorldX(
            arenaActor.worldXFor(
                DirectionUtil.mirrorDirection(direction2)
            )
        )

        if (landscapeView.viewport.darkness.isAllowed()) {
            actor.setWorldX(actor.getWorldX() - DirectionUtil.getSignOf(direction2) * 400)
        }


        if (!hasFlag(1)) {
            actor.setWorldX(actor.getWorldX() - DirectionUtil.getSignOf(direction2) * maxDistance)
        }
        // The time offset is maxDistance whether or not the 1000-unit shift was applied.
        arenaActor.setTimeOffset(maxDistance)

        val v = CommandGo()
        v.setEndAtTarget(true)
        runScript(v)

        // sound
        setupSound()
        updateSoundLoop()
        // Light slot transforms start at the zero vector, the same value onUpdate uses when lights
        // are off.
        for (name in TractorActor.lightSlots) {
            actorSpineObject.setSlotColorTransform(name, ColorVectors.createVector(0f), true)
        }

        eventBus.dispatchTo(
            EventBus.Event("beware_road", this, unique = true)
        )
    }

    private var speedFactor =
        1f

    private fun setupSound() {
        soundLoop =
            SoundPool2.Companion.createSound(renderContext.context.soundManager, "village/village_tractor_loop.ogg")
        soundLoop.onStart()
    }

    override fun onUpdate(time: Long) {
        if (!arenaActor.isHidden) {
            // Headlights follow darkness only while a MoveAction runs; on uses a 0.75 vector and
            // off uses the zero vector.
            if (processor.currentScript is MoveAction) {
                tractor.setLightsOn(landscapeView.viewport.darkness.isAllowed())
                tractor.updateLights()

                val colorTransform =
                    if (tractor.lightsOn) ColorVectors.createVector(0.75f) else ColorVectors.createVector(
                        0f
                    )
                for (slot in TractorActor.lightSlots) {
                    actorSpineObject.setSlotColorTransform(slot, colorTransform, false)
                }
            }

            // The cart trails 130 units behind along the heading and one unit further in z: with
            // sign +1 and tractor x 500, it sits at 370.
            val cart = attachedCart
            if (cart != null) {
                val viewSign = DirectionUtil.getSignOf(actor.getDirection())
                cart.direction = actor.getDirection()
                cart.worldX = actor.getWorldX() - viewSign * 130
                cart.worldY = actor.getWorldY()
                cart.worldZ = actor.getWorldZ() + 1
            }

            // Backyard drives use a mix factor of 3, road drives 1.
            actor.sound.applyPositionalMix(
                soundLoop, if (roadType == VillageLevel.VillageLevelId.BACKYARD) 3f else 1f
            )
            // Pig bodies play one of pig1 to pig5, then wait 1000 to 2999 ms of elapsedMillis
            // before the next clip.
            if (tractor.bodyType == "man/pig" && elapsedMillis > lastSoundTime) {
                val r = Random
                val num = r.nextInt(5) + 1
                actor.sound.playVillageSound("pig${num}.ogg", volume = 1f)
                lastSoundTime = elapsedMillis + r.nextLong(1000, 3000)
            }
        }
    }

    private var lastSoundTime = 0L

    companion object {
        /**
         * Extra start offset in world x, also passed as the time offset.
         */
        private val maxDistance = 1000f
    }
}
