package man.script

import galvira.DoorSpawn
import rs.core.event.ChangeListener
import script2.Script

/**
 * A man passing a house's door ([spawn]): the door is open while he passes. [mode] 4 brings him out
 * of the house (he stands on the door's enter point) and walks him to [targetZ]; [mode] 3 walks him
 * from where he is to the door's depth and takes him in (he leaves the street).
 */
class DoorPassage(man: Man, private val spawn: DoorSpawn) : ManScript(man) {
    var mode = MODE_OUT

    var targetZ = Float.NaN

    private val walkDone: ChangeListener<Script> = ChangeListener { walk ->
        spawn.isEnabled2 = false
        if (walk.isCancelled) return@ChangeListener
        if (mode == MODE_IN && !man.isDisposed) man.dispose()
        finish()
    }

    override fun onStart() {
        spawn.isEnabled2 = true
        val walk = WalkBehavior(man)
        walk.snapZ = true
        walk.setTargetZ(if (mode == MODE_IN || targetZ.isNaN()) spawn.positionZ else targetZ)
        walk.onFinish.addListener(walkDone)
        runSubScript(walk)
    }

    override fun onEnd() {
        spawn.isEnabled2 = false
    }

    companion object {
        const val MODE_IN = 3
        const val MODE_OUT = 4
    }
}
