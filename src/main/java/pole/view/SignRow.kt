/*
 * Adds a snow part for each sign whose height is non-zero and uses that height as pseudo-z: sign2
 * at 20 and sign4 to sign8 at 100, while sign1 and sign3 get none.
 */
package pole.view

import app.landscape4.BaseScreen
import seasons.SnowLandscapePart

class SignRow : BaseScreen() {

    companion object {
        private val heights = floatArrayOf(0f, 20f, 0f, 100f, 100f, 100f, 100f, 100f)
    }
    
    init {
        heights.forEachIndexed { i, z ->
            if (z != 0f) {
                val landscapePart = SnowLandscapePart("sign" + (i + 1) + "_mc", z)
                addChild(landscapePart)
            }
        }
     }    
}
