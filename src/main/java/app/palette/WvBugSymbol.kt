/*
 * Sets up a small vehicle symbol with one random text-palette color, picked once at construction,
 * and every honk sound as its defaults.
 */
package app.palette

import app.random.RandomUtil
import app.sound2.HonkSoundNames
import galvira.StreetLife
import app.street.symbols.VehicleSymbol

class WvBugSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "WvBugSymbol") {
    init {
        setBaseSize(147f)
        wheelRadius = 11.75f
        addHeadLight(67f, -26f)
        colorLayerIndex1 = RandomUtil.pickRandomInt(PaletteColors.INSTANCE.textColors)
        defaultNames = HonkSoundNames.INSTANCE.soundNames
    }

}
