/*
 * Each think pass queues a wait of RandomUtil.lerp(10f, 40f) seconds and then a callback. It then
 * queues either the "bucket" animation, when the random float is below 0.3, or a head turn right,
 * a further 1–6 s pause and a head turn left, all on track 2. The callback finishes the script
 * once it is stopping.
 */
package app.snowman

import app.arena.ScriptArenaActor
import app.physics2.ActionRequest
import app.random.RandomSource
import app.random.RandomUtil
import script2.Script

class SnowmanLife : ScriptArenaActor("snowman_life") {
    override fun onThink() {
        addDelay((RandomUtil.lerp(10f, 40f) * 1000).toLong())
        addCallback { runScriptStep(it) }

        if (RandomSource.Default.nextFloat() < 0.3f) {
            startRequest(ActionRequest(2, "bucket"))
        } else {
            startRequest(ActionRequest(2, "head/to_right"))
            addDelay((RandomUtil.lerp(1f, 6f) * 1000).toLong())
            startRequest(ActionRequest(2, "head/to_left"))
        }
    }

    private fun runScriptStep(completed: Script) {
        if (stopping) {
            finish()
            return
        }
    }
}
