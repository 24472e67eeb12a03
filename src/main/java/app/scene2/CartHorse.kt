/*
 * Runs a cart ride, or a sleigh ride in winter, for the horse. onStart builds a cart actor and
 * fixes the grandpa and horse skeletons to its slots. It places the arena actor at the viewport
 * edge opposite its heading and queues a CommandGo. Each onElapsed moves the cart with the arena
 * actor, pans the loop sound and keeps the cart's track 0 in time with the horse's. When the
 * grandpa's animation finishes, the ride cancels itself; onFinish detaches both skeletons,
 * disposes the cart and sends the grandpa wandering.
 */
package app.scene2

import actor.actions.CommandGo
import app.animation.SpineActor as Actor
import app.util.DirectionUtil
import grandpa.GrandpaActor
import grandpa.GrandpaWander
import app.scene.walk.VillageLevel
import app.sound.SoundInstance
import app.sound.SoundPool2
import kotlin.random.Random

class CartHorse : HorseBase() {

    companion object {
        /**
         * Extra world distance the start point is pushed off-screen, skipped when flag 1 is set.
         */
        private val SPAWN_OFFSET = 1000f
        /**
         * Summer cart skins; one is picked at random for each ride, while the sleigh keeps its
         * default skin.
         */
        private val CART_OPTIONS = arrayOf("harvest", "haymaking", "pigs")
    }

    /**
     * Written only by updateSeason, so that call must come before onStart. It chooses sleigh or
     * cart, the grandpa seat offsets and scale, and whether a loop sound exists.
     */
    private var winter = false
    /**
     * Assigned in onStart; onElapsed and onFinish read it, so neither may run before a start.
     */
    private lateinit var cart: Actor
    private var cartSound: SoundInstance? = null

    private fun createCart(): Actor {
        val cartAsset = if (winter) "sleigh" else "cart"
        val scale = getActor().scale
        return villageArena.actorFactory.createActorWithAtlas("horse", cartAsset, cartAsset, "default", scale) {
            setupCart(it)
        }
    }

    private fun setupCart(actor: Actor) {
        actor.setBoundsAnimation("default")
        // Bounds come from the "default" animation set just above, so they match the cart pose.
        actor.bounds.copyFrom(actor.computeBounds())
        actor.isVisible = true
        if (winter) {
            attachGrandpa(actor, -200f, -500f, 0.75f)
        } else {
            actor.skinName = CART_OPTIONS.random(Random)
            attachGrandpa(actor, -150f, -500f, 1f)
        }
        villageArena.getContainer().addChild(actor)
        actor.spineObject.setSlotColor4("shadow", villageArena.backdropColor)
        actor.spineObject.setAnimation(0, "default", true)
        // Any running grandpa script is cancelled and the grandpa is hidden, because his skeleton
        // is now drawn through the cart's "Grandpa" slot.
        val script = getGrandpa().script
        if (script != null) {
            script.cancel()
        }
        getGrandpa().playAnimation("sleigh/idle")
        getGrandpa().isVisible = false
        // The end of the grandpa's animation cancels the whole ride through finishScript.
        getGrandpa().setOnDone {
            finishScript()
        }
        attachHorse(actor)
        getHorse().width = 700f
        getHorse().bounds.setX(-400f)
    }

    private fun finishScript() {
        cancel()
    }

    private fun updateCartSound() {
        val sound = cartSound ?: return
        // The loop is paused whenever the ride is not playing, so it follows onEnabledChanged.
        sound.setPaused(!isPlay)
    }

    private fun attachGrandpa(actor: Actor, offsetX: Float, offsetY: Float, scale: Float) {
        actor.spineObject.attachSkeletonToSlot(
            "Grandpa", "Grandpa",
            0f,
            -scale * getGrandpa().scale / actor.scale,
            180f,
            0f, 0f,
            offsetX, offsetY,
            0f,
            true,
            getGrandpa().spineObject
        )
    }

    private fun attachHorse(actor: Actor) {
        getHorse().isVisible = false
        actor.spineObject.attachSkeletonToSlot(
            "horse", "horse",
            0f,
            getHorse().scale / actor.scale,
            0f,
            0f, 0f,
            0f, 0f,
            0f,
            true,
            getHorse().spineObject
        )
    }

    private fun detachGrandpa(actor: Actor) {
        actor.spineObject.removeSkeletonFromSlot("Grandpa")
        getGrandpa().isVisible = true
    }

    private fun detachHorse(actor: Actor) {
        actor.spineObject.removeSkeletonFromSlot("horse")
        cattle.isVisible = true
    }

    private fun getGrandpa(): GrandpaActor {
        return villageArena.grandpa
    }

    fun updateSeason() {
        winter = spineRoot.context.season.id == "winter"
        getHorse().setLevelId(VillageLevel.VillageLevelId.ROAD)
        arenaActor.direction = DirectionUtil.getDefaultDirection()
    }

    override fun onFinish() {
        // The grandpa first gets a fresh wander script and loses his busy flag; detaching then
        // makes him visible again at the end of the ride.
        val actor = cart
        val script = getGrandpa().script
        if (script != null) {
            script.cancel()
        }
        if (getGrandpa().busyProperty.value) {
            getGrandpa().busyProperty.value = false
        }
        getGrandpa().runScript(GrandpaWander().also { it.restartTimer() })
        detachGrandpa(actor)
        detachHorse(actor)
        actor.dispose()
        // Undoes the 200 set in onStart and recomputes the horse's bounds for standing alone.
        getHorse().timeOffset = 0f
        getHorse().bounds.copyFrom(getHorse().computeBounds())
        if (cancelled) {
            onCancel()
        }
        // Only summer rides create a sound, so only they dispose one.
        if (!winter) {
            cartSound?.dispose()
            cartSound = null
        }
    }

    override fun onEnabledChanged(value: Boolean) {
        // Before the first start there is no cart sound to update.
        if (started) {
            updateCartSound()
        }
    }

    override fun onStart() {
        resetState()
        getHorse().timeOffset = 200f
        cart = createCart()
        // The start is the viewport edge on the mirrored side at the road's base, so the horse
        // enters opposite its heading.
        arenaActor.worldX = cattle.getViewportSideWorldX(DirectionUtil.mirrorDirection(getSide()), getRoad().baseY)
        if (!hasFlag(1)) {
            val w = arenaActor
            // Moves the start against the heading: with a sign of 1, worldX drops by 1000.
            w.worldX = w.worldX - DirectionUtil.getSignOf(getSide()) * SPAWN_OFFSET
        }
        val cmdGo = CommandGo()
        cmdGo.setEndAtTarget(true)
        add(cmdGo)
        if (!winter) {
            cartSound = SoundPool2.createSound(arenaActor.landscapeView.context.soundManager, "village/cart_loop.ogg").also { sound ->
                sound.onStart()
            }
            updateCartSound()
        }
    }

    override fun onElapsed(elapsed: Long) {
        cart.direction = arenaActor.direction
        cart.worldX = arenaActor.worldX
        cart.worldY = arenaActor.worldY
        // The cart takes the arena actor's position, with worldZ one unit lower.
        cart.worldZ = arenaActor.worldZ - 1f
        cartSound?.let { sound ->
            getAiModel().updateSound(sound)
        }
        // Copying the horse's track time keeps both looping animations in phase.
        val currentEntry = cart.spineObject.state.getCurrent(0)
        val extra = cattle.trackEntries[0]
        if (extra != null && currentEntry != null) {
            currentEntry.setTrackTime(extra.trackTime)
        }
    }
}
