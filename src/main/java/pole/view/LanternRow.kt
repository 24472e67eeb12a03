/*
 * Holds eight lanterns, lantern1_mc to lantern8_mc, all at pseudo-z 400.
 */
package pole.view

import app.landscape4.BaseScreen

class LanternRow : BaseScreen("lanterns_mc") {
    init {
        for (i in 1 until 9) {
            addChild(Lantern(400f, "lantern${i}_mc"))
        }
     }    

    companion object {
    }
}
