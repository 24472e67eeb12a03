/*
 * Builds the garland light strings at construction: each named string becomes a LightBulbsObject
 * at pseudo depth 225 with one of three bulb styles, and the lamp and house groups also override
 * blink speed and minimum alpha.
 */
package scenery.parts

import app.landscape4.BaseScreen
import app.ui.lightbulbs.LightBulbsObject

class GarlandDecor : BaseScreen() {
    init {
        lampNames.forEach { name ->
            val bulb = LightBulbsObject(name)
            bulb.setPseudoZ(225f)
            bulb.periodOverride = 2000
            bulb.minAlphaOverride = 0.3f
            bulb.speedOverride = 0.5f
            bulb.setBulbStyle(1)
            addChild(bulb)
        }
        houseNames.forEach { name ->
            val bulb = LightBulbsObject(name)
            bulb.setPseudoZ(225f)
            bulb.setBulbStyle(4)
            bulb.minAlphaOverride = 0.2f
            bulb.speedOverride = 0.5f
            addChild(bulb)
        }
        // Tree garlands set only depth and style, so they keep the default period, minimum alpha
        // and speed.
        treeNames.forEach { name ->
            val bulb = LightBulbsObject(name)
            bulb.setPseudoZ(225f)
            bulb.setBulbStyle(2)
            addChild(bulb)
        }
    }

    companion object {
        private val lampNames = arrayOf("GarlandLamps", "GarlandHouse3")
        private val houseNames = arrayOf("GarlandHouse2", "GarlandFineFood")
        private val treeNames = arrayOf("GarlandTree4", "GarlandTree5")
    }
}
