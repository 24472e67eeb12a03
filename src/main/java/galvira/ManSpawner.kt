/*
 * Spawns cyclists that ride across a random street. Each is a boy or gentleman body with a bike
 * display attached through a BikeRider, driven by a BikeScript that has an x limit. Spawning runs
 * only between hours 7 and 24 outside winter, with 5 s to 2 min between loop spawns.
 */
package galvira

import app.random.RandomUtil
import app.util.FloatRange
import man.script.Cyclist
import man.script.Man
import man.script.CreatureFactory
import app.random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer
import app.bike.BikeController as BikeRider
import app.bike.ManBikeState as BikeScript

class ManSpawner(welriVex: StreetLife) : AbstractSpawner(welriVex) {
    init {
        interval = Companion.interval
    }

    override val canSpawn: Boolean
        get() {
            val hour = welriVex.context.time.hour
            var winter = welriVex.context.season.id == "winter"
            // For example hour 7 fails and hour 8 passes; winter blocks every hour.
            return hour > 7 && hour < 24 && !winter
        }

    override val spawnCount: Int
        get() = if (RandomSource.Default.nextFloat() < 0.1) 1 else 0

    override fun spawnActor(startAtEdge: Boolean) {
        val r = RandomSource.Default
        // About 40% of spawns use the boy body.
        val bodyLevel = if (r.nextFloat() < 0.4) "boy" else "gentleman"
        val man = CreatureFactory.create(welriVex.creatureContext, bodyLevel) as Man
        man.baseSpeed = welriVex.getScaleFactor() * 0.35f
        man.isDroppable = false

        if (man is Cyclist) {
            man.frameFreq = RandomUtil.lerp(5f, 20f)
        }

        man.updateBody()

        //add bicycle
        val bike = welriVex.actorsSpriteTree.createDisplayObject("BikeSymbol")

        val bodyScript = BikeRider(welriVex.actorsSpriteTree, welriVex.landscapeView, man, bike as DisplayObjectContainer)
        bodyScript.attach()

        val nodes = welriVex.menController.randomiseStreet()
        val direction = if (r.nextFloat() < 0.5) 2 else 1
        man.direction = direction

        val pushScript = BikeScript(man, bodyScript)
        // The limit is one man width past the end he rides toward; direction 2 rides toward maxX.
        pushScript.setLimitX(if (direction == 2) nodes.maxX + man.width else nodes.minX - man.width)
        man.worldZ = nodes.randomZ()
        if (startAtEdge) {
            man.worldX = if (direction == 2) nodes.minX - man.width else nodes.maxX + man.width
        } else {
            man.worldX = nodes.randomX()
        }
        val minSpeed = 140f
        val maxSpeed = 300f
        // A random 140–300, times baseSpeed and scale, divided by 1000; for example 200 with
        // baseSpeed 0.35 and scale 1 gives 0.07.
        bodyScript.applySpeed(RandomUtil.lerp(minSpeed, maxSpeed) * man.baseSpeed / 1000f * man.scale)
        welriVex.addActor(man)
        man.runScript(pushScript)
    }

    companion object {
        private val interval = FloatRange(5 * 1000f, 120 * 1000f)
    }
}
