/*
 * Wraps one bolt sprite in a container so it moves and scales as one unit.
 */
package lightening

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite

class LighteningBolt(val body: TextureSprite) : DisplayObjectContainer() {
    init {
        addChild(body)
    }
}
