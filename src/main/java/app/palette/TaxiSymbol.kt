/*
 * Sets up a vehicle symbol whose look and sounds depend on taxiActive. When the flag is set,
 * initDepth fixes the layer-1 color to 0xFFC000 and adds three driver clips to the honk. Otherwise
 * it picks a random secondary palette color once. updateDepthColorTransform then shows and tints
 * the taxi light and checkers only when active. Set the flag before these calls for it to take
 * effect.
 */
package app.palette

import app.random.RandomUtil
import app.sound2.HonkSoundNames
import rs.lib.mp.pixi.DisplayObject
import galvira.StreetLife
import app.street.symbols.VehicleSymbol

class TaxiSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "TaxiSymbol") {
    @JvmField
    var taxiActive = false

    init {
        setBaseSize(174f)
        wheelRadius = 12.85f
        addHeadLight(85f, -34f)
        defaultNames = arrayOf(HonkSoundNames.INSTANCE.buildSoundName(5))
    }

    override fun initDepth() {
        if(taxiActive) {
            colorLayerIndex1 = 0xFFC000
            names = arrayOf(
                HonkSoundNames.INSTANCE.buildSoundName(5),
                "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        }
        else if(colorLayerIndex1 == -1) {
            // Only runs while the index is still -1, so a color picked earlier is kept when
            // initDepth is called again.
            colorLayerIndex1 = RandomUtil.pickRandomInt(PaletteColors.INSTANCE.secondaryColors)
        }
    }


    override fun updateDepthColorTransform() {
        // The base update runs first, and only then are the two taxi-only parts toggled and
        // tinted.
        super.updateDepthColorTransform()
        val taxiLight = getContainer().getChildByName("taxi_light") as DisplayObject
        taxiLight.isVisible = taxiActive
        if(taxiLight.isVisible) taxiLight.setColorTransform(colorLayer1Transform)
        val checkers = getContainer().getChildByName("checkers") as DisplayObject
        checkers.isVisible = taxiActive
        if(checkers.isVisible) checkers.setColorTransform(baseColorTransform)
    }

}
