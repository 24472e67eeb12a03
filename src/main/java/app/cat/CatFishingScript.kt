/*
 * Drives a cat's fishing routine while a "fishing" event stays on the event bus, and ends the
 * activity once that event is gone. Each update either idles seated for a second or, when
 * "fishing_sleep" is present and enough time has passed since the last lie time, picks at random
 * between asking a partner for an interaction and queueing a full fishing sequence. Event handling
 * is gated by two flags: interactionReady is set by a callback queued in onStart, and busy is set
 * and cleared by callbacks at the ends of the fishing sequence. Companion helpers receive the
 * script explicitly because they run as queued callbacks.
 */
package app.cat

import time.TimeUtils
import animal.AnimalWalkScript
import app.animation.AnimationData
import animal.CatPose
import app.arena.EventBus
import app.arena.EventBus.Event
import app.arena.FinishTask
import app.arena.ScriptArenaActor
import app.knitting.FishingSleepTransition
import app.physics2.PlayAnimationCommand
import app.physics2.RunScriptCommand
import app.util.DirectionUtil
import kotlin.random.Random
import rs.core.p
import script2.Script

class CatFishingScript(): CatBaseActivity("CatFishing"), EventBus.Listener<Event> {

    /**
     * Stays false until the callback queued in onStart runs, so events that arrive while the cat
     * is still sitting down are dropped by handleInteractionEvent.
     */
    private var interactionReady: Boolean = false

    /**
     * True from the first callback of startFishing until onFishingStopped, while interaction
     * events are ignored.
     */
    private var busy: Boolean = false

    /**
     * Answer carried in the delay field of an "interaction_response" event; 1 means the partner
     * accepted, and it is reset to 0 before each request.
     */
    private var interactionResponse: Int = 0

    private var interactionPartner: ScriptArenaActor? = null

    override fun onInit() {
        cat.pose = CatPose.STAND
    }

    private fun markInteractionReady(script: CatFishingScript, it: Script) {
        script.interactionReady = true
    }

    override fun onStart() {
        playPose(CatPose.SIT)
        addCallback {
            markInteractionReady(this@CatFishingScript, it)
        }
    }

    override fun onUpdate(dt: Long) {

        // Losing the "fishing" event ends the activity at once, before any other check.
        if (!eventBus.hasEventOfType("fishing")){
            stopFishing()
            return
        }

        // 1000*60 gives 60000; because onFishingStarted stamps the lie time with now, one fishing
        // run blocks the next for that span.
        if (eventBus.hasEventOfType("fishing_sleep") && (TimeUtils.now() - cat.getLastLieTime() > 1000*60)) {

            val random = Random.nextFloat()

            // Roughly an even split: a draw of 0.3 asks for an interaction and 0.7 starts fishing.
            if (random < 0.5f) {
                tryRequestInteraction()
            }
            else{
                startFishing()
            }
        }
        else{
            // Fallback when either condition fails: hold the sit animation on track 0, then wait
            // 1000 before the next update.
            actions.setAnimation(0, AnimationData("sit/default"))
            addDelay(1000L)
        }


    }

    private fun tryRequestInteraction(): Boolean {
        interactionResponse = 0

        // The check right after dispatch only sees a reply written into interactionResponse while
        // dispatch is running; otherwise it stays 0 and the method returns false.
        val request_interaction = Event(type = "interaction_request", sender = this, delay = eventDelay)

        eventBus.dispatch(request_interaction)

        if (interactionResponse == 1){
            // An accepting reply also sets interactionPartner in handleInteractionEvent, so it is
            // expected to be non-null here.
            val partner = checkNotNull(interactionPartner)
            addPlay("grandpa/fisher/to_bucket")
            addCallback {
                onBucketReached(this,partner,it)
            }
            return true
        }
        return false
    }

    private fun stopFishing() {

        // Unsubscribes before queueing the stand pose and FinishTask, so no further events reach
        // this script while it winds down.
        eventBus.unsubscribeAll(this)

        playPose(CatPose.STAND)

        add(FinishTask())
    }

    private fun startFishing() {

        // Everything below is queued in order: the busy/lie-time callback, three fisher
        // animations, the callback that clears busy, a non-chilling CatChill, then stand, turn and
        // sit.
        addCallback {
            onFishingStarted(this,it)
        }

        addPlay("grandpa/fisher/to_bucket")
        addPlay("grandpa/fisher/fishing_steal")
        addPlay("grandpa/fisher/eat_fish")

        addCallback {
            onFishingStopped(this,it)
        }

        val chill = CatChill()
        chill.canChill = false

        add(RunScriptCommand(chill))

        playPose(CatPose.STAND)

        // direction is read now, when the queue is built, not after onFishingStopped mirrors it.
        val turnActivity = TurnActivity(direction)
        turnActivity.inPlace = true

        add(turnActivity)

        playPose(CatPose.SIT)
    }

    override fun onDispose() {
        eventBus.unsubscribeAll(this)
    }

    override fun onEvent(event: Event) {
        handleInteractionEvent(event)
    }

    override fun subscribeEvents() {
        eventBus.subscribe("interaction_response",this)
        eventBus.subscribe("fishing",this)
        eventBus.subscribe("fishing_success",this)
    }

    fun handleInteractionEvent(event: Event) {
        if (!interactionReady || busy){
            return
        }
        // Other subscribed types, such as "fishing", match no branch and change nothing.
        when (event.type){

            "fishing_success" -> {
                p("cat, event: ${event.type}")

                // Stops the current processor work so the success animation plays right away
                // instead of after the queued fishing steps.
                processor.stop()

                val command = PlayAnimationCommand("grandpa/fisher/fishing_success")
                command.queued = true

                onCommandStart(command)
            }

            "interaction_response" -> {
                interactionResponse = event.delay
                interactionPartner = event.sender
            }
        }
    }

    companion object {


        private fun onFishingStarted(
            it: CatFishingScript,
            script: Script
        ) {
            it.busy = true
            it.cat.setLastLieTime(TimeUtils.now())
        }

        private fun onFishingStopped(
            it: CatFishingScript,
            script: Script
        ) {
            // Mirroring here leaves the cat facing the other way once the steal-and-eat animations
            // end.
            it.direction = DirectionUtil.mirrorDirection(it.direction)
            it.cat.pose = CatPose.STAND
            it.busy = false
        }

        private fun onBucketReached(
            it: CatFishingScript,
            partner: ScriptArenaActor,
            script: Script
        ) {
            // Hands control to a sleep transition between this cat and the partner that accepted
            // the request.
            it.interaction = FishingSleepTransition(it,partner)

        }
    }
}
