/*
 * Runs a cat's session of being petted by grandma, bounded by 60 elapsed seconds. Each update
 * dispatches an "interaction_request" and reads the reply that handleInteractionResponse records
 * during that dispatch; an accepted reply installs a petting transition, otherwise the cat yawns
 * and waits a random delay. attachToPet and detachFromPet move the cat's skeleton into and out of
 * grandma's "cat" slot, hiding the cat's own actor meanwhile.
 */
package app.cat

import time.TimeUtils
import app.arena.EventBus
import app.arena.EventBus.Event
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.knitting.CatPettingTransition
import app.physics2.DelayAction

class CatGrandmaPetScript() : CatBaseActivity("CatGrandmaPet"), EventBus.Listener<Event> {

    private var interactionResponse: Int = 0

    private var interactionPartner: ScriptArenaActor? = null

    private val petActor get() = villageArena.grandmaActor

    private fun playYawnAfterDelay() {
        // nextLong(2L, 10L) picks the seconds, scaled by 1000; a draw of 4 gives
        // DelayAction(4000).
        val delayAction = DelayAction(random.nextLong(2L, 10L) * 1000)
        playScript(delayAction)
    }


    override fun onInit() {
        villageArena.catActor.setLastWalkTime(TimeUtils.now())
    }

    override fun onUpdate() {
        // After 60 seconds no more requests are made; the early return holds even when stopping is
        // false, leaving onLateUpdate to call stop2.
        if (elapsedSeconds >= 60f){
            if (stopping){
                this.stop2()
            }
            return
        }
        val petted = requestInteraction()
        if (!petted) {
            setAnimation("idle/yawns_in_profile")
            playYawnAfterDelay()
        }
    }

    private fun requestInteraction():Boolean {
        interactionResponse = 0

        val request_interaction = Event(type = "interaction_request", sender = this, delay = eventDelay)

        eventBus.dispatch(request_interaction)

        if (interactionResponse == 1){
            val partner = checkNotNull(interactionPartner)

            val transition = CatPettingTransition(this, partner)

            this.interaction = transition
        }
        // Also true when an interaction was already set before this call, not only when this
        // request was accepted.
        return this.interaction != null
    }

    fun attachToPet() {
        // Ratio of the cat's screen scale to grandma's, so the attached skeleton keeps the cat's
        // size; with 0.5 and 1.0 the scale is 0.5.
        val scale = displayObject.screenScale/ petActor.screenScale
        // With attachOffset (135, 90) this is (145, 118) times scale, so scale 0.5 gives (72.5,
        // 59).
        val pos = Vec2((attachOffset.x+10f)*scale, (attachOffset.y+2f*14f)*scale)

        petActor.spineObject.attachSkeletonToSlot("cat","cat",0f,-scale,0f,0f,0f,pos.x,pos.y,0f,true,arenaActor.spineObject)

        // The cat is now drawn inside grandma's skeleton, so its own actor is hidden to avoid
        // drawing it twice.
        arenaActor.visible = false
    }

    fun detachFromPet() {
        petActor.spineObject.removeSkeletonFromSlot("cat")
        arenaActor.visible = true
    }

    /**
     * True exactly while the cat's actor is hidden, which attachToPet causes and detachFromPet
     * undoes.
     */
    val isHidden:Boolean get() = !arenaActor.visible


    override fun onLateUpdate() {
        if (stopping) {
            stop2()
        }
    }

    fun handleInteractionResponse(event: Event) {
        // Runs for every event received, before the type check.
        stage.root.camera.refresh()
        when (event.type){
            "interaction_response" -> {
                interactionResponse = event.delay
                interactionPartner = event.sender
            }
        }
    }

    override fun onDispose() {
        // Mirrors subscribeEvents, which registers only this one type.
        eventBus.unsubscribe("interaction_response",this)
    }

    override fun onEvent(event: Event) {
        handleInteractionResponse(event)
    }

    override fun subscribeEvents() {
        eventBus.subscribe("interaction_response",this)
    }

    companion object {
        /**
         * Evaluates to (270, 0).
         */
        val defaultPosition = Vec2(9f*30f,0f)
        private val attachOffset = Vec2(135f,90f)

        /** Where the cat sits by grandma on the bench (its default spot, as the pet's end moves it from). */
        fun getCatPosition(): Vec2 = defaultPosition
    }
}
