/*
 * Finishes the man script once delay milliseconds of update time have passed; -1 marks that no
 * countdown is running.
 */
package app.street

import man.script.Man
import man.script.ManScript

class DelayTask(man: Man) : ManScript(man) {
    var delay: Long = 10 * 1000
    private var remainngMs = -1L

    override fun onStart() {
        remainngMs = delay
    }

    override fun onUpdate(dt: Long) {
        if (remainngMs == -1L) return
        remainngMs -= dt
        if (remainngMs < 0) {
            remainngMs = -1
            finish()
        }
    }
}
