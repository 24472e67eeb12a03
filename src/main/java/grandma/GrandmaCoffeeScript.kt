/*
 * Coffee-break scene for grandma with a single track, coffee/idle, paired with 0.5.
 */
package grandma

import grandpa.CoffeeBreakScene

class GrandmaCoffeeScript : CoffeeBreakScene {
    constructor() : super("grandma_coffee") {
    }

    protected override fun buildAnimTracks(): Array<Pair<Float, String>> {
        return arrayOf(0.5f to "coffee/idle")
    }

    companion object Factory {
    }
}
