/*
 * Runs one pass of a WinterMorozActor across the village arena. startRide resets and places the
 * actor, picks its level, may spawn a gift, starts a bells sound loop, and then queues a
 * RideTicker followed by a WaitAction. Each frame, RideTicker starts a greeting once the actor
 * enters its range, releases the held gift after the actor passes targetX, and pans the sound
 * loop. soundLoop is lateinit, so doFinish or the ticker would throw if they ran before startRide.
 */
package village.moroz

import actor.actions.MoveAction
import actor.actions.WaitAction
import app.arena.ArenaLayout
import app.arena.ArenaSounds
import app.geometry.Vec2
import app.random.ActionSequence
import script2.Script
import app.sound.SoundInstance
import app.sound.SoundPool2 as SoundPool
import app.util.DirectionUtil
import kotlin.random.Random
import rs.core.MpLogger
import rs.lib.mp.pixi.PointerEvent
import app.scene.walk.VillageLevel.VillageLevelId as BaseId

class MorozRideScene : DedScript<WinterMorozActor>("moroz_ride_through") {

    var onRoad = false

    private val hello: Script?
        get() = getDed()

    init {
        getRunner().autoStart = false
    }

    /**
     * Gives the held gift a GiftDropAction toward toPos on the given layer, then clears the field
     * so the gift is released only once. checkNotNull throws IllegalStateException when no gift is
     * held.
     */
    private fun runFlyScript(toPos: Vec2, layer: ArenaLayout.BaseId) {
        val gift = checkNotNull(gift)
        gift.runScript(GiftDropAction(toPos, layer))
        this.gift = null
    }

    private lateinit var soundLoop: SoundInstance

    private val moroz: WinterMorozActor
        get() = getPhysicsActor() as WinterMorozActor

    override fun onLocalEvent(e: PointerEvent) {
        showHello()
    }

    /**
     * Stops any running greeting before creating and storing a new one with setDed, so repeated
     * taps replace the greeting instead of stacking voices.
     */
    private fun showHello() {
        hello?.stop()
        val hello = DedGreetingActor("moroz/hello", "core/moroz-01")
        hello.volume = 1f
        hello.attachTo(getPhysicsActor())
        hello.initialize()
        setDed(hello)
    }

    override fun doFinish() {
        soundLoop.dispose()
    }


    private fun updateSoundLoop() {
        soundLoop.setPlaying(!isPaused())
    }

    private var targetX = 0.0f

    override fun startRide() {
        this.resetActor()
        // When onRoad is set the ride is always on ROAD. Otherwise the level is picked with
        // weights 3 to 1 for ROAD over BACKYARD.
        moroz.setLevelId(if (onRoad) BaseId.ROAD else ActionSequence<ArenaLayout.BaseId>(
            3f to BaseId.ROAD, 1f to BaseId.BACKYARD).pick())
        getPhysicsActor().setDirection(DirectionUtil.getDefaultDirection())
        moroz.moveSpeed = 235f
        moroz.setLocked(true)
        moroz.snapToEdge()
        val goRight: Boolean = getFlag(0x1)
        // Without flag 0x1 the actor starts rideSpeed (1000) back against the sign of direction.
        // For example, with sign +1 a worldX of 0 becomes -1000.
        if (!goRight) {
            val physicsActor = getPhysicsActor()
            physicsActor.setWorldX(physicsActor.getWorldX() - rideSpeed * DirectionUtil.getSignOf(direction))
        }
        arenaActor.setTimeOffset(rideSpeed)
        // A gift is spawned only on the ROAD level, and only when MpLogger.rd is set or the actor
        // layer is not cleared.
        if ((MpLogger.rd || !getVillageArena().getActorLayer().isCleared()) && moroz.getLevelIdValue() === BaseId.ROAD) {
            spawnGift()
        }
        // Picked once per ride; RideTicker releases the gift relative to this x.
        targetX = MorozActorBase.getTargetXRange().pickRandom()
        val sound = SoundPool.Companion.createSound(renderContext.getContext().soundManager, "village/trojka_bells.ogg")
        sound.onStart()
        soundLoop = sound
        updateSoundLoop()
        addScript(RideTicker())
        addScript(WaitAction())
    }

    private inner class RideTicker : MoveAction() {
        private var triggered = false
        private var greetingDelay = -1L

        init {
            autoRemove = true
        }

        override fun onUpdate(dt: Float) {
            super.onUpdate(dt)
            if (!triggered) {
                val rangeAround = getActor().rangeAround()
                if (rangeAround.contains(getActor().getWorldX())) {
                    triggered = true
                    // -1 means no greeting. On ROAD the greeting comes after 500 ms if onRoad is
                    // set or on a 20% roll, and otherwise never. On other levels it comes after a
                    // random 1000 to 5000 ms.
                    greetingDelay = if (moroz.getLevelIdValue() === BaseId.ROAD) (if (onRoad || Random.nextFloat() < 0.2f) (500L) else -1L) else LongRange(1000L, 5000L).random(Random)
                }
            }
            if (greetingDelay != -1L) {
                // dt is in seconds, so a 0.016 frame removes 16 ms.
                greetingDelay -= (dt * 1000f).toLong()
                if (greetingDelay < 0) {
                    greetingDelay = -1L
                    showHello()
                }
            }
            val gift = gift
            if (gift != null) {
                // Release the gift once the actor has passed the target point
                val giftTargetX = getActor().getWorldX() - targetX + getActor().getDirectionSign() * getActor().getHalfWidth() * -2048f
                // Multiplying by the direction sign lets one test serve both directions: moving
                // left (sign -1), the gift drops when giftTargetX turns negative.
                if (getActor().getDirectionSign() * giftTargetX > 0) {
                    gift.direction = getActor().getDirection()
                    // runFlyScript clears gift, so this branch fires only once per ride.
                    runFlyScript(Vec2(moroz.worldX, 0f), BaseId.ABOVE_ROAD)
                }
            }
            val arenaSounds: ArenaSounds = getArenaSounds()
            // Runs every frame, so the bells keep following the actor's position.
            arenaSounds.applyPositionalMix(soundLoop, 3f)
        }
    }

    companion object {
        private val startPosition: Vec2 = Vec2( -1032f, 462f)

        private val rideSpeed: Float = 1.0E3f
    }
}
