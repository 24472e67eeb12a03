/*
 * Holds four poles at pseudo-z 400; i runs from 1 to 4, giving pole2_mc to pole5_mc.
 */
package pole.view

import app.landscape4.BaseScreen

class PoleRow : BaseScreen("poles_mc") {
    init {
        for (i in 1 until 5) {
            addChild(PoleView(400f, "pole${i + 1}_mc"))
        }
     }    

    companion object {
    }
}
