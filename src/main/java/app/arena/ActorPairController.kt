/*
 * Couples two arena scripts so each runs its side of a shared AI, and tears both down once either
 * side ends. A pair is built either from two actors, whose current scripts injectAI reads, or from
 * two scripts directly. injectAI must run first: it links the scripts through their tags,
 * registers onThinkingA and onThinkingB, listens to each script's events and restarts the
 * processors the start mode picks. Those events then release one side or call start, which
 * releases both and stops listening.
 */
package app.arena

import app.animation.SpineActor as Actor
import report.ErrorReporter
import script2.Script
import rs.core.event.ChangeListener
import rs.core.p

abstract class ActorPairController {
    enum class StartMode {
        BOTH, A, B, NONE
    }

    /**
     * With this constructor, a and b stay uninitialized until injectAI reads the actors' current
     * scripts, so reading scriptA or scriptB earlier throws.
     */
    constructor(actorA: Actor, actorB: Actor, startNow: StartMode) {
        this.actorA = actorA
        this.actorB = actorB
        this.mode = startNow
    }

    constructor(scriptA: ScriptArenaActor, scriptB: ScriptArenaActor, startNow: StartMode) {
        a = scriptA
        b = scriptB
        mode = startNow
    }

    lateinit var a: ScriptArenaActor
    lateinit var b: ScriptArenaActor

    // the two scripts as the cat's petting names them
    val scriptA: ScriptArenaActor
        get() = a
    val scriptB: ScriptArenaActor
        get() = b
    private var actorA: Actor? = null
    private var actorB: Actor? = null
    private var mode = StartMode.BOTH
    private var injected = false
    private var finished = false

    private var interrupted = false

    private val actorAListener = ChangeListener<Script> { onActorAEvent(it) }
    private val actorBListener = ChangeListener<Script> { onActorBEvent(it) }

    val isInterrupted: Boolean
        get() {
            return interrupted
        }

    open val isFinished: Boolean
        get() = finished

    val isInjected: Boolean
        get() = injected

    abstract fun onThinkingA(actor: ScriptArenaActor)

    abstract fun onThinkingB(actor: ScriptArenaActor)

    protected open fun onInject() {
    }

    protected open fun onPrepare() {
    }

    /**
     * Despite its name, this ends the pair, and it can run only once: a second call fails the
     * check with IllegalStateException, and the event handlers return early once finished is set.
     * After both scripts are released and the listeners removed, neither script reports back to
     * this pair.
     */
    open fun start() {
        check(!finished)
        finished = true
        onPrepare()
        releaseScript(a)
        releaseScript(b)
        a.events.remove(actorAListener)
        b.events.remove(actorBListener)
    }

    /**
     * Sets the actor's pseudoZ to NaN and detaches it if attached, then removes the AI callback;
     * comparing with a picks the same bound reference that injectAI registered. The processor is
     * stopped only when removeAI reports a removal, and it is restarted only for a releasable
     * script.
     */
    private fun releaseScript(script: ScriptArenaActor) {
        script.arenaActor.pseudoZ = Float.NaN
        if (script.arenaActor.isAttached()) {
            script.arenaActor.detachFromHost()
        }
        val ai = if (script == a) this::onThinkingA else this::onThinkingB
        if (script.removeAI(ai)) {
            script.processor.stop()
            if (script.releasable) {
                script.processor.start()
            }
        }
        script.tags.clear()
    }

    /**
     * Any event seen while a is stopping marks the pair interrupted. If a is still running and b
     * is releasable, only a is released and the pair stays live with its listeners; otherwise, for
     * example with a.stopping true, the whole pair finishes through start.
     */
    private fun onActorAEvent(ev: Script) {
        if (a.stopping) {
            interrupted = true
        }
        if (finished) {
            return
        }
        if (!a.stopping && b.releasable) {
            releaseScript(a)
        } else {
            start()
        }
    }

    /**
     * Mirrors the A handler but tests the interrupted flag instead of b.stopping, so once either
     * handler has seen its script stopping, any later B event finishes the pair.
     */
    private fun onActorBEvent(ev: Script) {
        if (b.stopping) {
            interrupted = true
        }
        if (finished) {
            return
        }
        if (!interrupted && a.releasable) {
            releaseScript(b)
        } else {
            start()
        }
    }

    /**
     * Each script's tags are replaced by its partner alone. A script whose id contains "goTarget"
     * is rejected: both ids and actor activities go to ErrorReporter and the check throws
     * IllegalStateException, leaving injected true with no AI or listeners added.
     */
    fun injectAI() {
        injected = true
        val actorA = actorA
        val actorB = actorB
        if (actorA != null && actorB != null) {
            a = actorA.getCurrentScript() as ScriptArenaActor
            b = actorB.getCurrentScript() as ScriptArenaActor
        }
        a.tags.clear()
        b.tags.clear()
        a.tags.add(b)
        b.tags.add(a)
        onInject()
        p("a.injectAI(), a.id=${a.scriptId}")
        p("b.injectAI(), b.id=${b.scriptId}")
        if (!a.scriptId.contains("goTarget")
            && !b.scriptId.contains("goTarget")
        ) {
            a.injectAI(this, this::onThinkingA)
            b.injectAI(this, this::onThinkingB)

            a.events.add(actorAListener)
            b.events.add(actorBListener)

            // BOTH stops and restarts both processors, A or B restarts only that side, and NONE
            // leaves the processors untouched.
            when (mode) {
                StartMode.BOTH -> {
                    a.processor.stop()
                    b.processor.stop()
                    a.processor.start()
                    b.processor.start()
                }
                StartMode.A -> {
                    a.processor.stop()
                    a.processor.start()
                }
                StartMode.B -> {
                    b.processor.stop()
                    b.processor.start()
                }
                StartMode.NONE -> {}
            }
        } else {
            ErrorReporter.put("a.id", a.scriptId)
            ErrorReporter.put("b.id", b.scriptId)
            ErrorReporter.put("a.activity", a.arenaActor.activity)
            ErrorReporter.put("b.activity", b.arenaActor.activity)
            check(false) { "Unexpected script" }
        }
    }
}
