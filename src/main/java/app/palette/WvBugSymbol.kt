package app.palette

import app.random.RandomUtil
import app.sound2.HonkSoundNames
import galvira.WelriVex

class WvBugSymbol(welriVex: WelriVex): SceneItem(welriVex, "WvBugSymbol") {
    init {
        z = 147f
        V = 11.75f
        setPosition(67f, -26f)
        // The driver colour is drawn once, from the text colours, at construction.
        driverColor = RandomUtil.pickRandomInt(PaletteColors.INSTANCE.textColors)
        soundNames = HonkSoundNames.soundNames
    }

}
