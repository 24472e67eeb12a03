package app.physics2

import app.geometry.Vec2
import app.util.DirectionUtil
import rs.core.event.EventDispatcher
import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import kotlin.reflect.KClass

abstract class Command {
    /**
     * CommandFactory.create overwrites this with the registered id, which may differ from the
     * runtime class.
     */
    var type: KClass<*> = this::class
    lateinit var script: ScriptArenaActor
    var finished = false
        private set
    var stopRequested = false
    val events = EventDispatcher<Command>()
    val actor: ArenaActor
        get() = script.arenaActor
    protected var waitEnabled = true
    /** Set by the commands that mark whether another may cut them short. */
    var isInterruptible = true
    /**
     * Records the stack at construction, so the code that created the command can be traced later.
     */
    val creationTrace = Exception()

    open fun start() {
        onStart()
        execute()
    }

    /** Called when the command is queued on its script's processor. */
    open fun onAdded() {
    }

    /** Set by the processor when the command runs in a silent script. */
    var isSilent = false


    /**
     *
     * @param delta delta in seconds
     */
    open fun update(delta: Float) {
        onUpdate()
        update2(delta)
        runExecuteCallbacks()
    }

    /**
     * Moves track [track] of the actor's skeleton on by [dt] seconds at the track's own speed, for
     * commands that set a track's animation and drive it themselves, and ends the command once the
     * track's animation completes (its callers, the moo, the dog's action and the bench scenes, have
     * no other end).
     */
    protected fun advanceTrack(track: Int, dt: Float) {
        val entry = actor.spineObject.state.getCurrent(track) ?: return finish()
        entry.setTrackTime(entry.trackTime + dt * entry.timeScale)
        if (entry.isComplete) finish()
    }

    open fun getName(): String = getName2()

    fun cancel() {
        onCancel()
    }

    protected open fun onCancel() {
    }


     open fun onStart() {

    }

    protected open fun onUpdate() {

    }

    /**
     * Idempotent: a repeat call returns early, so event listeners are notified once. Pending
     * processor work is flushed before the flag is set and onFinish runs.
     */
    open fun finish() {
        end()
    }

    /** Ends the command without completing it; like finish(), the end happens once. */
    open fun dispose() {
        end()
    }

    private fun end() {
        if (this.finished) return
        script.processor.flushPending()
        this.finished = true
        onFinish()
        this.events.dispatch(this)
    }

    open fun onFinish() {
    }

    open fun requestStop() {
        stopRequested = true
    }

    /** Advances the walk movement for [until] and finishes the command once [predicate] returns true. */
    protected fun moveUntil(until: Float, predicate: () -> Boolean) {
        // Walk motion is applied only when noWalkAnimation is not NaN; the predicate is checked
        // either way.
        if (!script.arenaActor.noWalkAnimation().isNaN()) {
            val dir = DirectionUtil.getSignOf(script.direction2)
            // A near-zero walkSpeed falls back to speed 6 instead of the script speed.
            val vx = (if (script.arenaActor.walkSpeed > 0.00000001f) script.scriptCommands.speedScale else 6f)
            script.scriptCommands.applyGroundForce(Vec2(script.getWalkSpeed() * dir, 0f), vx, until)
        }
        val finished = predicate()
        if (finished) {
            finish()
        }
    }

    // the forms the cat's tree and the duets' commands are written in
    /** The command's name ([getName]'s default). */
    open fun getName2(): String = this::class.simpleName ?: "command"

    /** The command's own step each update ([update]'s, after [onUpdate]); [delta] in seconds. */
    open fun update2(delta: Float) {
    }

    /** The command as the logs describe it: its name. */
    fun describe(): String = getName()

    private val executeCallbacks = ArrayList<() -> Unit>()

    /** The command's work when it starts, for commands that add to a started command's work. */
    open fun execute() {
    }

    /** Runs [block] on each update while the command runs. */
    fun onExecute(block: () -> Unit) {
        executeCallbacks.add(block)
    }

    protected fun runExecuteCallbacks() = executeCallbacks.forEach { it() }

    /** Moves on and ends once track [track] has played out (as [waitForTrack]). */
    protected fun simpleStateUpdateWaitTrack(track: Int, time: Float) = waitForTrack(track, time)

    protected fun waitForTrack(track: Int, time: Float, onFinish: () -> Unit = {}) {
        moveUntil(time) {
            val t = script.arenaActor.getTrackEntries()[track]
            // Done if the entry is missing, complete or nameless; a stop request also ends it, but
            // only while waitEnabled.
            val finished = t == null || t.isComplete || t.animationName == null || stopRequested && waitEnabled
            if (finished) {
                onFinish()
            }
            finished
        }
    }
}
