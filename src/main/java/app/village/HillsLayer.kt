/*
 * Fills the "hills" screen with one child per entry from SceneSizes. The first two entries get
 * their own hill classes, and every later entry becomes an auto-snowing SnowLandscapePart.
 */
package app.village

import app.landscape4.BaseScreen
import seasons.SnowLandscapePart

class HillsLayer : BaseScreen("hills") {
    init {
        for ((i, partName) in SceneSizes.getSizes().withIndex()) {
            // Index 0 maps to hill1, so the third entry is named hill3.
            val part = "hill${i + 1}"
            if (part == "hill1") {
                addChild(Hill1Landscape(partName))
            } else if (part == "hill2") {
                addChild(Hill2Landscape(partName))
            } else {
                val snowPart = SnowLandscapePart(part, partName)
                snowPart.setOwnZ(partName)
                snowPart.autoSnow = true
                addChild(snowPart)
            }
        }
    }
}
