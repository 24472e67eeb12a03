/*
 * Shows a man standing idle in the area, facing front, for a random delay, then sends him along a
 * route. A pointer event starts the walk at once. The walk takes him out of the area's list. It
 * then routes him from a temporary location at his current world position to a finish chosen by
 * the menController.
 */
package app.street

import app.random.RandomUtil
import script2.Script
import man.script.Man
import man.script.ManRouteScript
import man.script.ManScript
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.PointerEvent

class WalkTask(private val area: StreetArea, man: Man) : ManScript(man) {
    override fun onStart() {
        man.bodyInstance.selectArmature("Front")
        man.bodyInstance.requireArmature().animationState.setTrack("default")
        area.addMan(man)
        val delay = DelayTask(man)
        // randomLong picks a number of seconds between 20 and 120, which is then turned into
        // milliseconds.
        delay.delay = RandomUtil.randomLong(20L, 2 * 60L) * 1000
        delay.onFinish.add(ChangeListener<Script> {
            // Skips the walk when the delay was cancelled.
            if (it.isCancelled) return@ChangeListener
            startWalk()
        })
        runSubScript(delay)
    }

    override fun onEvent2(e: PointerEvent) {
        startWalk()
    }

    private fun startWalk() {
        val populator = area.welriVex.menController
        area.removeMan(man)
        val location = Location2(area)
        location.positionX = man.worldX
        location.positionZ = man.worldZ
        val route = populator.randomiseRouteFinish(man, location)
        val scriptRoute = populator.router.findRoute(location, route)
        var walk = ManRouteScript(man, scriptRoute)
        man.runScript(walk)
    }
}
