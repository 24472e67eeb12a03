/*
 * Sets up a school-bus vehicle symbol and randomly fills its cabin with kid figures. The init
 * block sets its size, wheel, headlight and honk sound, then hides some of seven kid figures.
 * applyBusColors tints the body with the layer-1 transform and only the kids still shown with the
 * base transform. onTap picks one of two sounds from the symbol's state.
 */
package app.palette

import app.sound2.HonkSoundNames
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import galvira.StreetLife
import app.street.symbols.VehicleSymbol

class SchoolBusSymbol(welriVex: StreetLife): VehicleSymbol(welriVex, "SchoolBusSymbol") {

    init {
        setBaseSize(386f)
        wheelRadius = 23.2f
        setSize(0.1f, 0.1f)
        addHeadLight(178f, -39f)
        setWheelOffsets(35f, 25f)
        defaultNames = arrayOf(HonkSoundNames.INSTANCE.buildSoundName(4))
        // The casts throw if "cabin" or "kids" is missing or is not a container, so the asset must
        // provide cabin/kids/k1..k7.
        val kids = (getContainer().getChildByName("cabin") as DisplayObjectContainer).getChildByName("kids") as DisplayObjectContainer
        for(i in 1..7) {
            val kid = kids.getChildByName("k$i") as DisplayObject
            // Each kid shows with a chance of 0.8, so on average 5.6 of the 7 are seen, and all
            // seven are hidden with a chance of 0.2^7.
            kid.isVisible = Random.nextFloat() < 0.8
        }
    }

    override fun applyBusColors(dob: DisplayObject) {
        val bus = dob as DisplayObjectContainer
        val body = (bus.getChildByName("body"))
        body.setColorTransform(colorLayer1Transform)
        val kids = ((bus.getChildByName("kids")) as DisplayObjectContainer)
        for(i in 1..7) {
            val kid = kids.getChildByName("k$i") as DisplayObject
            // Hidden kids are skipped, so the visibility chosen in init is left as it is.
            if(kid.isVisible) kid.setColorTransform(baseColorTransform)
        }
        body.setColorTransform(colorLayer1Transform)
    }

    override fun onTap() {
        // State 1 plays applause, and any other state plays the ouch sound.
        if(state == 1) {
            playSound("bus_applause", 1f)
        }
        else {
            playSound("bus_ouch", 1f)
        }
    }

    companion object {

    }

}
