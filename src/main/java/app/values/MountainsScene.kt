/*
 * Builds five mountain layers named mountain1_mc to mountain5_mc and sets each one's z to its
 * distance from the table; for example, index 0 gives mountain1_mc at 750. It then adds the smoke
 * scene as the last child.
 */
package app.values

import app.landscape4.BaseScreen
import seasons.SnowLandscapePart

class MountainsScene : BaseScreen("mountains_mc") {

    companion object {
        private val distances = floatArrayOf(750f, 1500f, 3000f, 5000f, 7000f)
    }

    init {
        for (i in distances.indices) {
            val distance = distances[i]
            val mi = i + 1
            val name = "mountain${mi}_mc"
            val sprite: SnowLandscapePart = if (mi == 3) NamedFloatValue(name, distance) else SnowLandscapePart(name, distance)
            if (mi == 3 || mi == 4) {
                sprite.autoSnow = true
            } else {
                sprite.autoSnow = true
            }
            sprite.setOwnZ(distance)
            addChild(sprite)
        }
        addChild(FireSmokeScene())
    }
}
