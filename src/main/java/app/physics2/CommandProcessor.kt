package app.physics2

import app.arena.ScriptArenaActor
import report.ErrorReporter
import kotlin.reflect.KClass

/**
 * Runs queued commands one at a time for a script actor; current is never null, an EmptyCommand
 * stands in when idle.
 */
class CommandProcessor(private val script: ScriptArenaActor) {
    var activeType: KClass<*> = EmptyCommand::class
        private set
    var current: Command = EmptyCommand(script)
        private set

    /** The command running now (the tractor checks that it moves). */
    val currentScript: Command
        get() = current
    private val queueList = arrayListOf<Command>()
    private val pendingList = arrayListOf<Command>()
    private var frozen = false
    private var depth = 0

    fun getQueue() = queueList

    // the cat's wander switches its processor off while a scene takes the cat
    /** While off, the processor runs nothing (its commands wait). */
    var isEnabled = true

    /** While set, the processor runs nothing; nothing sets it but the cat's wander, which clears it. */
    var isPaused = false

    /** The queued commands. */
    val commands: List<Command>
        get() = queueList

    /** Drops the queued commands that match [predicate] (the cat's tree idles when the tree is shaken). */
    fun removeCommandsWhere(predicate: (Command) -> Boolean) = removeMatching(predicate)
    fun getPending() = pendingList

    private fun checkNotFrozen() {
        // Freezing only logs an error; the command is still added.
        if (frozen) ErrorReporter.log("CommandProcessor is frozen")
    }

    fun add(cmd: Command) {
        checkNotFrozen()
        queueList.add(cmd)
        cmd.script = script
        cmd.onAdded()
        script.isPaused = false
    }

    fun insertAll(i: Int, cmds: List<Command>) {
        checkNotFrozen()
        queueList.addAll(i, cmds)
        cmds.forEach {cmd ->
            cmd.script = script
            cmd.onAdded()
        }
        script.isPaused = false
    }

    fun addAll(cmds: List<Command>) {
        checkNotFrozen()
        queueList.addAll(cmds)
        cmds.forEach {cmd ->
            cmd.script = script
            cmd.onAdded()
        }
        script.isPaused = false
    }

    fun addPending(cmd: Command) {
        checkNotFrozen()
        pendingList.add(cmd)
        cmd.script = script
        cmd.onAdded()
        script.isPaused = false
    }

    fun flushPending(end: Boolean = false) {
        // Pending commands go before the queue by default, or after it when end is true.
        var index = if (end) queueList.size else 0 // prepend or append
        if (pendingList.isNotEmpty()) checkNotFrozen()

        queueList.addAll(index, pendingList)
        pendingList.clear()

        script.isPaused = false
    }

    fun finishCurrent() {
        if (!current.finished) {
            current.dispose() // finish current
        }
    }

    fun isEmpty(): Boolean {
        return queueList.isEmpty() // return true if list is empty
    }

    val isNested: Boolean
        get() = depth != 0 // return true if depth is not 0

    /**
     * Only the leading run of commands of the given type is scanned, so a match behind another
     * type is not found.
     */
    fun firstMatching(type: KClass<*>): Command? {
        val list = mutableListOf<Command>()
        for (cmd in queueList) {
            if (type.isInstance(cmd)) list += cmd
            else break
        }
        return list.firstOrNull() // find first command matching the type
    }

    fun advance(auto: Boolean = true): Boolean {
        val current = this.current
        if (!current.finished) {
            // A manual advance does not cut short a running real command; only an idle
            // EmptyCommand may be replaced.
            if (!auto && activeType != EmptyCommand::class) return false
            current.dispose() // finish current
        }

        do { // sequentially fetch and run commands
            if (queueList.isEmpty() ) {
                // With an empty queue the script gets one chance to refill it, through aiCallback
                // if set, else think().
                if (script.isRunning) {
                    val cb = script.aiCallback
                    if (cb != null) cb(script)
                    else script.think()
                }
                if (queueList.isEmpty()) {
                    val t = activeType
                    if (t != EmptyCommand::class) {
                        // An EmptyCommand is only installed when something else was active, so
                        // repeated idle advances don't restart it.
                        runCommand(EmptyCommand(script))
                    }
                    return false
                }
            }
            val next = queueList.removeFirst()
            runCommand(next)
        } while (this.current.finished) // skip already finished commands

        return true
    }

    fun removeMatching(predicate: (Command) -> Boolean): Boolean {
        return queueList.removeAll(predicate)
    }

    fun clear() {
        queueList.clear()
    }

    fun runCommand(cmd: Command) {
        cmd.script = script
        current = cmd
        activeType = if (cmd.type == Command::class) cmd::class else cmd.type

        script.onCommandStart(current)
        // depth marks that onStart is running, so isNested is true for commands added during a
        // start.
        depth++

        if (script.isSilentMode) {
            current.isSilent = true
        }

        current.start()

        depth--
    }

    /** Drops the queue and ends the current command without completing it. */
    fun stop() {
        clear()
        finishCurrent()
    }

    /** Runs the next command, asking the script for new ones if the queue is empty. */
    fun start() {
        advance()
    }

    fun setFrozen(g: Boolean) {
        frozen = g
    }

    fun update(dt: Float) {
        if (!isEnabled || isPaused) return
        while (true) {
            // Loops so that a command finishing within onUpdate hands over to the next one in the
            // same frame.
            if (current.finished || activeType == EmptyCommand::class) {
                if (!advance()) break
            }
            current.update(dt)
            if (!current.finished) break
        }
    }

    private inner class EmptyCommand(script: ScriptArenaActor) : Command() {

        override fun getName() = label
        private val label: String = "empty"
        init {
            this.script = script
        }
    }

}
