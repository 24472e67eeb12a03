/*
 * Has grandma serve or take in the milk bowl, in the mode passed at construction. doStart marks
 * the bowl as serving and queues idle, spawn, the bowl action and a finish action in that order;
 * doFinish clears the serving flag. The bowl action puts grandma at a fixed spot and plays the
 * mode's bowl_milk animation once. That animation's events load or remove the bowl, and event type
 * 3 ends the action. Each update sets or clears pseudoZ based on how far the animation has played.
 */
package grandma

import actions.FinishAction as CompletionAction
import actor.actions.IdleAction
import app.physics2.Command
import app.village.MilkBowl
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import village.AnimationActions

class MilkBowlServeScript : GrandmaBaseScript {
    private val serveMode: String

    constructor(serveMode: String) : super("grandma_milk_bowl_serve") {
        this.serveMode = serveMode
    }

    private val milkBowl: MilkBowl
        get() {
            return villageArena.getMilkBowl()
        }

    fun getMode(): String {
        return serveMode
    }

    protected override fun onThink() {
    }

    protected override fun doFinish() {
        p("ScriptGrandmaMilkBowlServe.doFinish()")
        milkBowl.setServing(false)
    }

    protected override fun doStart() {
        // check throws IllegalStateException if a serve is already running, so two serves never
        // share the bowl.
        check(!milkBowl.isServing())
        milkBowl.setServing(true)
        p("ScriptGrandmaMilkBowlServe.doStart()")
        milkBowl.getBowl()
        addAction(IdleAction())
        addAction(SpawnCommand())
        addAction(BowlActionScript())
        addAction(CompletionAction())
    }

    inner class BowlActionScript : Command() {
        // the serving grandma, who stands in the door while the bowl goes out or in
        private val target get() = actor
        /**
         * Used only as the command's name.
         */
        private val homeAnimation: String = "home_milk_bowl_" + getMode()

        override fun start() {
            direction2 = 2
            target.worldX = 0f
            target.worldZ = 1219f
            target.isVisible = true
            // checkNotNull throws if playAnimation returns no entry.
            val entry: SpineTrackEntry = checkNotNull(this@MilkBowlServeScript.actions.playAnimation(0, "bowl_milk/" + getMode(), false, false))
            entry.setListener { _, type, _, eventName ->
                when (type) {
                    3 -> {
                        this@BowlActionScript.finish()
                    }

                    5 -> {
                        // take_out loads the bowl on "on"; take_in restores the milk attachment
                        // and removes the bowl on "off"; other modes react to no events.
                        if ("take_out" == getMode() && "on" == eventName) this@MilkBowlServeScript.milkBowl.loadBowl()
                        if ("take_in" == getMode() && "off" == eventName) {
                            this@MilkBowlServeScript.arenaActor.spineObject.setAttachment("milk", "milk")
                            this@MilkBowlServeScript.milkBowl.removeBowl()
                        }
                    }
                }
            }
            villageArena.snowfall.playTrack("grandma/" + getMode(), timeScale)
            villageArena.snowfall.playTrack("idle", timeScale, true)
        }

        override fun update(dt: Float) {
            val entry: SpineTrackEntry = this@MilkBowlServeScript.arenaActor.trackEntries[0] ?: return
            // Progress is the loop fraction trackTime/trackDuration mod 1; for example, take_out
            // at 1.4 of 2.0 gives 0.7, inside (0.6, 0.8), so pseudoZ becomes 1090; take_in uses
            // the window (0.4, 0.8), and outside the window pseudoZ is NaN.
            val progress: Float = entry.trackTime / entry.trackDuration % 1f
            if (progress > (if ("take_out" == getMode()) 0.6f else 0.4f) && progress < 0.8f) {
                // pseudoZ is written only when its state changes, NaN meaning unset.
                if (target.pseudoZ.isNaN()) {
                    target.pseudoZ = 1090f
                }
            } else {
                if (!target.pseudoZ.isNaN()) {
                    target.pseudoZ = Float.NaN
                }
            }
        }

        override fun getName(): String {
            return homeAnimation
        }
    }

    companion object Factory {
    }
}
