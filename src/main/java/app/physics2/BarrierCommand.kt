/*
 * Runs as a checkpoint in each script's command queue; the update that finds all AI-driven actors
 * waiting releases every other actor's barrier and then its own.
 */
package app.physics2

import report.ErrorReporter

/**
 * Waits until every scripted actor with an AI callback has reached a barrier,
 * then finishes all of those barriers together.
 */
class BarrierCommand : Command() {
    override fun onStart() {
    }

    override fun update(delta: Float) {
        // Any actor with an AI callback whose active command is not a barrier stops this check
        // until a later update.
        for (actor in script.tags) {
            if (actor.aiCallback != null) {
                if (actor.processor.activeType == BarrierCommand::class) {
                    continue
                }
                return; // somebody not ready
            }
        }

        for (actor in script.tags) {
            // This script's barrier ends through finish() below, not through its processor.
            if (actor == this.script) continue
            if (actor.aiCallback != null) {
                val c = actor.processor.current
                if (c is BarrierCommand) {
                    actor.processor.finishCurrent()
                } else {
                    val log = ErrorReporter
                    log.put("actor", this.actor.name)
                    log.put("script", this.script.scriptId)
                    throw IllegalStateException("currentCommand is not CommandBarrier")
                }
            }
        }

        finish()
    }

    override fun onFinish() {

    }

    override fun getName(): String {
        return "Barrier"
    }
}
