package app.palette

import app.random.RandomUtil
import app.sound2.HonkSoundNames
import rs.lib.mp.pixi.DisplayObject
import galvira.WelriVex

class TaxiSymbol(welriVex: WelriVex): SceneItem(welriVex, "TaxiSymbol") {
    @JvmField
    var taxiActive = false

    init {
        z = 174f
        V = 12.85f
        setPosition(85f, -34f)
        soundNames = arrayOf(HonkSoundNames.buildSoundName(5))
    }

    override fun setupDrivers() {
        // An active taxi always overrides the driver colour and adds the three taxi driver clips
        // to its honk.
        if(taxiActive) {
            driverColor = 0xFFC000
            driverSoundNames = arrayOf(
                HonkSoundNames.buildSoundName(5),
                "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        }
        else if(driverColor == -1) {
            driverColor = RandomUtil.pickRandomInt(PaletteColors.INSTANCE.secondaryColors)
        }
    }


    override fun updateLights() {
        super.updateLights()
        val taxiLight = container.getChildByName("taxi_light") as DisplayObject
        // Light and checkers show only while active and are recoloured only then.
        taxiLight.isVisible = taxiActive
        if(taxiLight.isVisible) taxiLight.setColorTransform(secondaryColor)
        val checkers = container.getChildByName("checkers") as DisplayObject
        checkers.isVisible = taxiActive
        if(checkers.isVisible) checkers.setColorTransform(bodyColor)
    }

}
