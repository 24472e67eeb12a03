/*
 * Keeps a man seated on a chair, cycles his drink animations and decides when he leaves. onStart
 * claims the chair, plays the Sit armature and subscribes to the armature's complete event, the
 * street context and the cafe dispatcher; onStop undoes each of these, so onStart must run first.
 * onUpdate counts down timers, where -1 means idle: drinkDownTimer expiry starts drinkUp,
 * drinkUpTimer expiry starts drinkDown, and the armature completing drinkDown ends the drink. When
 * the idle timer expires, or the attention timer that starts when the cafe is dark or the weather
 * is bad, finished is set, and the man takes a route away once no drink is in progress.
 */
package street.cafe

import app.armature.Armature
import app.random.RandomUtil
import app.thunder.ContextDelta
import app.util.FloatRange
import man.script.Man
import man.script.ManRouteScript
import man.script.ManScript
import man.script.welriVex
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.lib.mp.pixi.PointerEvent

class CafeSitScript(man: Man, private val chair: CafeChair?) : ManScript(man) {
    private var drinking = false
    private var finished = false
    private lateinit var sitArmature: Armature
    private var drinkDownTimer = -1L
    private var drinkUpTimer = -1L
    private var standUpTimer = -1L
    private var idleTimer = -1L
    private var attentionTimer = -1L

    /**
     * The cafe dispatcher fires when the light flips, so the seat is rechecked.
     */
    private val chairListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            checkSeatStatus()
        }
    }

    private val contextListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta
            if (delta.all || delta.weather) {
                checkSeatStatus()
            }
        }
    }

    private val armatureListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            // The armature's "complete" names no animation: the one that completed is its current track.
            if (drinking && sitArmature.animationState.currentTrack()?.name == "drinkDown") {
                drinking = false
            }
        }
    }

    /**
     * True only with a chair and a table where at least two seats, his own included, are taken and
     * no drink is already running. For example, alone at a table countOccupied is 1, so he never
     * drinks.
     */
    private fun canDrink(): Boolean {
        chair?.let {
            val table = it.table
            if (table != null) {
                if (table.countOccupied() < 2) return false
                if (!drinking) return true
            }
        }
        return false
    }

    /**
     * Plays drinkDown once and rearms drinkDownTimer. drinking stays true until the armature
     * reports drinkDown complete.
     */
    private fun drinkDown() {
        var track = man.bodyInstance.requireArmature().animationState
        track.setTimeScale(1f)
        track.setTrack("drinkDown")?.apply { playTimes = 1 }?.start()
        resetDrinkDownTimer()
    }

    /**
     * A call while drinking only pushes the next drinkDownTimer expiry back by 5 to 60 s.
     * Otherwise it sets drinking and schedules drinkDown 2 to 4 s later.
     */
    private fun drinkUp() {
        if (drinking) {
            resetDrinkDownTimer()
            return
        }
        drinking = true
        var track = man.bodyInstance.requireArmature().animationState
        track.setTimeScale(1f)
        track.setTrack("drinkUp")?.apply { playTimes = 1 }?.start()
        resetDrinkUpTimer()
    }

    /**
     * The route starts at the chair and ends where menController chooses; nothing happens without
     * a chair. This runs on every tick while finished is set and no drink is running, and on any
     * pointer event.
     */
    private fun walkToChairs() {
        val c = chair ?: return
        val exit = man.welriVex.menController.randomiseRouteFinish(man, c)
        val route = man.welriVex.menController.router.findRoute(c, exit)
        val routeScript = ManRouteScript(man, route)
        man.runScript(routeScript)
    }

    private fun resetDrinkUpTimer() {
        drinkUpTimer = RandomUtil.valueInRange(drinkUpRange).toLong()
    }

    private fun resetDrinkDownTimer() {
        drinkDownTimer = RandomUtil.valueInRange(drinkTimeRange).toLong()
    }

    private fun resetStandUpTimer() {
        standUpTimer = RandomUtil.valueInRange(standUpRange).toLong()
    }

    /**
     * Every other occupant joins a toast and this man starts drinking. CafeTable.evictOthers needs
     * every other chair of the table to be occupied.
     */
    private fun evictOthers() {
        if (canDrink()) {
            val table = (chair ?: throw IllegalStateException("Required value was null.")).table
            if (table != null) {
                table.evictOthers(man)
                drinkUp()
            }
        }
    }

    /**
     * A running attentionTimer means the cafe is unfit. If the cafe is fit and the timer is
     * running, it is cancelled; if unfit and idle, a 2 to 10 s countdown starts. For example, the
     * light going off might start 6000 ms, and if the light returns first the man stays.
     */
    private fun checkSeatStatus() {
        if (chair != null) {
            val cafe = chair.cafe ?: throw IllegalStateException("Required value was null.")
            val flag = cafe.isLit && cafe.isGoodWeather()
            if (flag != (attentionTimer == -1L)) {
                if (flag) {
                    attentionTimer = -1L
                } else {
                    attentionTimer = RandomUtil.valueInRange(attentionRange).toLong()
                }
            }
        }
    }

    override fun onLocalEvent(e: PointerEvent) {
        walkToChairs()
    }

    fun tryDrink() {
        if (!canDrink()) return
        drinkUp()
    }

    /**
     * The occupant is cleared first, so table counts drop at once. sitArmature is lateinit, so
     * stopping before onStart throws.
     */
    override fun onStop() {
        chair?.occupant = null
        sitArmature.removeEventListener("complete", armatureListener)
        chair?.let {
            val cafe = it.cafe ?: throw IllegalStateException("Required value was null.")
            cafe.dispatcher.remove(chairListener)
        }
        man.getContext().onChange.remove(contextListener)
    }

    /**
     * The man is added to the street if he is not already there. idleTimer comes from the cafe's
     * delayRange, and drinkDownTimer starts the first drink 5 to 60 s in.
     */
    override fun onStart() {
        chair?.occupant = man

        man.setMovable(false)
        val armature = man.bodyInstance.selectArmature("Sit") ?: throw IllegalStateException("Required value was null.")
        sitArmature = armature
        armature.animationState.setAnimation("drinkUp")
        armature.addEventListener("complete", armatureListener)
        man.bodyInstance.playing = true
        val welriVex = man.welriVex
        if (!welriVex.containsMan(man)) {
            welriVex.addActor(man)
        }
        chair?.let {
            val cafe = it.cafe ?: throw IllegalStateException("Required value was null.")
            idleTimer = RandomUtil.valueInRange(cafe.delayRange).toLong()
        }
        man.getContext().onChange.add(contextListener)
        chair?.let {
            val cafe = it.cafe ?: throw IllegalStateException("Required value was null.")
            cafe.dispatcher.add(chairListener)
        }
        man.bodyInstance.requireArmature().animationState.currentTrack()?.start()
        resetDrinkDownTimer()
    }

    /**
     * Each timer fires on the tick that takes it below zero and resets to -1 before acting.
     */
    override fun onUpdate(dt: Long) {
        if (drinkDownTimer != -1L) {
            drinkDownTimer -= dt
            if (drinkDownTimer < 0L) {
                drinkDownTimer = -1L
                drinkUp()
            }
        }

        if (drinkUpTimer != -1L) {
            drinkUpTimer -= dt
            if (drinkUpTimer < 0L) {
                drinkUpTimer = -1L
                drinkDown()
            }
        }

        if (standUpTimer != -1L) {
            standUpTimer -= dt
            if (standUpTimer < 0L) {
                standUpTimer = -1L
                evictOthers()
                resetStandUpTimer()
            }
        }

        if (idleTimer != -1L) {
            idleTimer -= dt
            if (idleTimer < 0L) {
                idleTimer = -1L
                finished = true
            }
        }

        if (attentionTimer != -1L) {
            attentionTimer -= dt
            if (attentionTimer < 0L) {
                attentionTimer = -1L
                finished = true
            }
        }
        // finished stays set, so leaving is retried on each tick until drinking clears.
        if (finished && !drinking) {
            walkToChairs()
        }
    }

    companion object {
        private val drinkTimeRange = FloatRange(5000.0f, 60000.0f)
        private val drinkUpRange = FloatRange(2000.0f, 4000.0f)
        private val standUpRange = FloatRange(5000.0f, 60000.0f)
        private val attentionRange = FloatRange(2000.0f, 10000.0f)
    }
}
