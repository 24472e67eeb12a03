package animal

import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.physics2.Command

/**
 * A cow's activity, run as a command of its wander script: it starts and ends through [doStart]
 * and [doFinish] and lasts until it finishes itself (as on an interrupt it accepts).
 */
abstract class CowActivityBase(private val name: String) : Command() {
    /** The activity's own walk step (the graze's is far smaller than the cow's); kept only, nothing reads it. */
    var stepSize = 0f

    fun getSpineActor(): ArenaActor = actor

    /** The script that runs this activity (the cow's wander). */
    fun getParentScript(): ScriptArenaActor = script

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }

    /** Asked to give way; true when the activity ended itself for it. */
    open fun tryInterrupt(): Boolean = false

    override fun onStart() {
        doStart()
    }

    override fun onFinish() {
        doFinish()
    }

    override fun getName(): String = name
}
