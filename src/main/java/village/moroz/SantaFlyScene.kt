/*
 * Flies a SantaActor across the arena. startRide resets the actor, may spawn a gift, places the
 * actor at a random depth and height on the spawn side, and queues a SantaFlyAnimation that moves
 * it with a small random tilt. After a 2000 ms delay the held gift, if any, is sent to a random x
 * on the layout's base line, and then a WaitAction follows. During the flight the animation greets
 * once and drops extra gifts on a random timer; each extra gift removes itself when its animation
 * raises event 3.
 */
package village.moroz

import actor.actions.WaitAction
import app.animation.SpineActor
import app.geometry.Vec2
import app.geometry.Vec3
import app.physics2.AnimatedActor
import app.random.ActionSequence
import app.random.RandomUtil
import script2.Script
import app.util.DirectionUtil
import app.util.FloatRange
import app.util.GuideGate
import kotlin.math.sin
import kotlin.random.Random
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.spine.SpineTrackEntry

class SantaFlyScene : DedScript<SantaActor>("santa_fly_through") {

    /**
     * When set, showHello doubles the greeting volume from 4 to 8.
     */
    var fastFlight = false

    private val hello: Script?
        get() = getDed()

    init {
        getRunner().autoStart = false
    }

    /**
     * The cast throws ClassCastException if arenaActor is not a SantaActor.
     */
    val santa: SantaActor
        get() = arenaActor as SantaActor

    private inner class SantaFlyAnimation : AnimatedActor(0.42000002f) {
        /**
         * Counts down in milliseconds to a single greeting about one second into the flight; -1
         * means it has already fired.
         */
        private var helloTimer = 1000L

        private lateinit var giftTimerRange: FloatRange
        /**
         * Unlike helloTimer, this is refilled from giftTimerRange after every drop, so drops
         * repeat for as long as the animation runs.
         */
        private var giftTimer = 0L

        private lateinit var trackYMotion: SpineTrackEntry

        /**
         * Each drop creates a new GiftActor in the AIR state with a random variant index from 0 to
         * 4. Its position is set in initGiftEffect once loading finishes, so it appears wherever
         * Santa is at that moment.
         */
        private fun dropGift() {
            val gift = GiftActor(getVillageArena())
            gift.direction = santa.direction
            gift.setVariantIndex(Random.nextInt(5))
            gift.setState(GiftActor.GiftState.AIR)
            gift.loadAsync { spine -> initGiftEffect(gift, spine) }
            getVillageArena().getActorLayer().addActor(gift)
        }

        private fun initGiftEffect(
            gift: GiftActor,
            spine: SpineActor
        ) {
            getArenaSounds().playPath("village/pop", volume = 4f)
            spine.isVisible = true
            gift.setWorldPosition(santa.getWorldPosition())
            val animListener = gift.playAnimation("gift santa fly")
            animListener.listener = { _, event, _, _ ->
                onGiftEffectEvent(
                    gift,
                    event
                )
            }
        }

        private fun onGiftEffectEvent(
            gift: GiftActor,
            event: Int
        ) {
            // Disposal is posted to the gift's thread controller rather than run inside the
            // listener call.
            if (event == 3) {
                gift.threadController.post { disposeGift(gift) }
            }
        }

        private fun disposeGift(gift: GiftActor) {
            // The isDisposed check makes a second event 3 for the same gift harmless.
            if (!gift.isDisposed) {
                getVillageArena().getActorLayer().removeActor(gift)
                gift.dispose()
            }
        }

        override fun onUpdate(dt: Float) {
            super.onUpdate(dt)
            if (helloTimer != -1L) {
                helloTimer -= (dt * 1000f).toLong()
                if (helloTimer < 0) {
                    helloTimer = -1
                    showHello()
                }
            }

            if (giftTimer != -1L) {
                giftTimer -= (dt * 1000f).toLong()
                if (giftTimer < 0) {
                    // For example, a range of 300 to 1000 schedules the next drop 300 to 1000 ms
                    // later.
                    giftTimer = RandomUtil.valueInRange(giftTimerRange).toLong()
                    dropGift()
                }
            }
        }

        override fun onFinish() {
            // trackYMotion is lateinit, so this throws if onFinish runs before onStart.
            trackYMotion.stop()
        }

        override fun onStart() {
            // The roll gives 10% for 100 to 200 ms, then half of the remaining 90% (45%) for 100
            // to 700 ms, and the remaining 45% keeps 300 to 1000 ms.
            giftTimerRange = FloatRange(300f, 1000f)
            val gen = Random
            if (gen.nextFloat() < 0.1f) {
                giftTimerRange = FloatRange(100f, 200f)
            } else {
                if (gen.nextFloat() < 0.5f) {
                    giftTimerRange = FloatRange(100f, 700f)
                }
            }
            giftTimer = RandomUtil.valueInRange(giftTimerRange).toLong()
            // Plays a looping track on index 2 alongside the main animation; onFinish stops it.
            trackYMotion = getActor().setTrackAnimation(2, "santa/track_y", true)
        }
    }

    override fun onLocalEvent(e: PointerEvent) {
        showHello()
    }

    private fun runGiftScript(toPos: Vec2) {
        val gift = checkNotNull(gift)
        // Picks one of the two drop animations with equal chance, then clears gift so the gift is
        // sent only once.
        val script: String = arrayOf("gift santa_hard", "gift santa_magic").random(Random)
        val action = SantaGiftDropAction(script, toPos)
        gift.runScript(action)
        this.gift = null
    }

    private fun sendRandomGift(script: Script) {
        // The target x comes from MorozActorBase's target range, and y is the layout's baseY.
        runGiftScript(Vec2(MorozActorBase.getTargetXRange().pickRandom(), getVillageArena().getLayout().getGeometry().baseY))
    }

    private fun showHello() {
        hello?.stop()
        val hello = DedGreetingActor("santa/hello", helloVoice.pick())
        // A delay of 0 starts the greeting immediately; the volume is 4, or 8 when fastFlight is
        // set.
        hello.delay = 0L
        hello.attachTo(getPhysicsActor())
        hello.volume = 4f
        if (fastFlight) {
            hello.volume *= 2f
        }
        hello.initialize()
        setDed(hello)
    }

    override fun startRide() {
        this.resetActor()
        if (!getVillageArena().getActorLayer().isCleared()) {
            spawnGift()
        }
        val projector = getPhysicsActor().requireProjector()
        // The random value from xRange is projected with toScreenX at the chosen depth, and the
        // result becomes the world Y.
        getPhysicsActor().setWorldZ(zRange.pickRandom())
        val tmp = xRange.pickRandom()
        val y = projector.toScreenX(tmp, getPhysicsActor().getWorldZ())
        getPhysicsActor().setWorldY(y)
        getPhysicsActor().setDirection(DirectionUtil.getDefaultDirection())
        // The start x comes from computeSpawnX for the side matching the current direction.
        getPhysicsActor().setWorldX(arenaActor.computeSpawnX(DirectionUtil.getSpawnSide(getPhysicsActor().getDirection())))
        val anim = SantaFlyAnimation()
        anim.setAnimation("santa/loop")
        // The x part is the direction sign and the y part is the sine of a small angle from
        // RandomUtil.lerp(-2f, 2f). Normalizing keeps the vector at unit length, so the tilt
        // changes the heading but not the length.
        anim.setVelocity(
            Vec3(
                DirectionUtil.getSignOf(getPhysicsActor().getDirection()), sin(GuideGate.toRadians(
                    RandomUtil.lerp(
                        -2f, 2f
                    )
                )).toFloat(), 0f
            ).normalize()
        )
        addScript(anim)
        this.addDelay(2000)
        // gift is checked when the ride is scheduled, and the callback runs after the 2000 ms
        // delay above.
        if (gift != null) {
            this.addScriptCallback { script: Script -> sendRandomGift(script) }
        }
        addScript(WaitAction())
    }

    companion object {
        /**
         * Both greetings have equal weight.
         */
        private val helloVoice: ActionSequence<String> = ActionSequence<String>(
            0.5f to "core/merry_christmas",
            0.5f to "core/hohoho"
        )

        private val xRange = FloatRange(1050f, 1300f)

        private val zRange = FloatRange(1221f)
    }
}
