/*
 * Spawns cats that browse along a random pedestrian street. Each cat is removed and disposed when
 * its BrowseScript completes without being cancelled. Loop spawns come every 5 s to 4 min.
 */
package galvira

import app.geometry.Vec2
import app.util.DirectionUtil
import app.util.FloatRange
import cat.BrowseScript
import cat.Cat
import app.random.RandomSource
import rs.lib.mp.pixi.DisplayUtil

class CatSpawner(welriVex: StreetLife) : AbstractSpawner(welriVex) {

    init {
        interval = Companion.randomInterval

    }

    override val spawnCount: Int
        get() {
            // One draw sets the count: below 0.3 gives 1, below 0.05 gives 2, below 0.0001 gives
            // 3; for example r = 0.04 yields 2.
            val r = RandomSource.Default.nextFloat()
            var count: Int = if (r < 0.3) 1 else 0
            if (r < 0.05) count++
            if (r < 0.0001) count++
            return if (randomInterval === fixedInterval) 6 else count
        }

    override fun spawnActor(leftToRight: Boolean) {
        val actor = Cat(welriVex.creatureContext)
        val cat = actor as Cat
        // With getScaleFactor() of 1, scale is 0.5, scaleFactor 40, step 0.02 and targetSpeed
        // 0.0001.
        val scale = welriVex.getScaleFactor() * 0.5f
        cat.setBaseScale(scale)
        cat.scaleFactor = 20f / scale
        val dr = 0.04f * scale
        cat.setStepX(dr)
        cat.setStepY(dr)
        cat.targetSpeed = scale * 0.0002f
        cat.randomizeColors()
        val r = RandomSource.Default
        val streetIndex = (r.nextFloat() * welriVex.manStreetIndices.size).toInt()
        val adjStreetIndex =
            welriVex.manStreetIndices[streetIndex] as Int
        val nodes = welriVex.streets[adjStreetIndex] as Street
        cat.direction = 2
        val body = cat.bodyInstance
        body.selectArmature("Profile")
        cat.worldZ = nodes.minZ + (nodes.maxZ - nodes.minZ) * r.nextFloat()
        val v = Vec2()
        DisplayUtil.getWorldPosition(body.display, v)
        cat.width = v.components[0] * cat.scale
        cat.height = v.components[1] * cat.scale
        val script = BrowseScript(cat)
        // The browse range reaches one cat width past each end of the street.
        script.minX = nodes.minX - cat.width
        script.maxX = nodes.maxX + cat.width
        // Edge spawns start at minX, or half the time at maxX with the direction mirrored; initial
        // spawns start anywhere along the street, and half face direction 1.
        if (leftToRight) {
            cat.worldX = script.minX
            if (r.nextFloat() < 0.5) {
                cat.worldX = script.maxX
                cat.direction = DirectionUtil.mirrorDirection(cat.direction)
            }
        } else {
            cat.worldX = nodes.minX + (nodes.maxX - nodes.minX) * r.nextFloat()
            if (r.nextFloat() < 0.5) {
                cat.direction = 1
            }
        }
        // A cancelled script leaves the cat as it is; only a completed browse removes it from
        // welriVex and disposes it.
        script.completionCallback = { script ->
            if (!script.isCancelled) {
                if (welriVex.isActorInside(cat)) welriVex.removeActor(
                    cat
                )
                cat.dispose()
            }
        }
        welriVex.addActor(cat)
        cat.runScript(script)
    }

    companion object {
        private val fixedInterval = FloatRange(5 * 1000f, 5 * 1000f)
        private val randomInterval = FloatRange(5 * 1000f, 4 * 60 * 1000f)
    }
}
