/*
 * Pairs a texture sprite that must be assigned before use with an alpha that starts at 0.001.
 */
package actions

import rs.lib.mp.pixi.TextureSprite

class ImageHolder {
    lateinit var image: TextureSprite

    var alpha = 0.001f
}
