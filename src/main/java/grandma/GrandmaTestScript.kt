/*
 * Test script that turns on logging, sets flags to 1 and only resets the animation on start.
 */
package grandma

import app.arena.ScriptArenaActor as TestScriptBase

class GrandmaTestScript : TestScriptBase {
    constructor() : super("grandma_test") {
        flags = 1
        isLogging = true
    }

    protected override fun doStart() {
        resetAnimation()
        actor
    }

    companion object Factory {
    }
}
