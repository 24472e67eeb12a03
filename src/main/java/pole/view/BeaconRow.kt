/*
 * Adds one ground light per entry of distances, named beacon1 to beacon11, each using its entry as
 * pseudo-z and with interaction turned off.
 */
package pole.view

import app.landscape4.BaseScreen

class BeaconRow() : BaseScreen() {

     companion object {
        private val distances = floatArrayOf(20f, 50f, 100f, 150f, 150f, 50f, 100f, 200f, 200f, 200f, 200f)
    }
    
    init {
        distances.forEachIndexed { i, z ->
            val id = "beacon" + (i + 1)
            val landscapePart = GroundLightObject(id, z)
            // Only beacon1 wraps its content.
            if (i == 0) landscapePart.wrapContent = true
            landscapePart.interactive = false
            addChild(landscapePart)
        }
     }    
}
