/*
 * Holds two centred sprites, a body drawn from the moon_back region and a crown, added in that
 * order so the crown draws above the body; SunBox sets their scale, colour and alpha.
 */
package app.sky.celestial

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite

class SunView(atlas: TextureAtlas) : DisplayObjectContainer() {
    val sunBody: TextureSprite
    val crown: TextureSprite

    init {
        name = "Sun"
        sunBody = TextureSprite(atlas.getRegion("moon_back"))
        sunBody.pivotX = sunBody.width / 2
        sunBody.pivotY = sunBody.height / 2
        sunBody.scaleX = 1f
        sunBody.scaleY = 1f
        addChild(sunBody)

        crown = TextureSprite(atlas.getRegion("crown"))
        crown.pivotX = crown.width / 2
        crown.pivotY = crown.height / 2
        crown.scaleX = 1f
        crown.scaleX = 1f
        addChild(crown)
    }
}
