/*
 * Wraps a texture in the concrete class behind each display interface, so callers depend only on
 * the interface types. Every method builds a new object on each call, and none returns null
 * despite the nullable return types.
 */
package app.render3

import app.sky.overcast.OvercastDisplay
import app.sky.overcast.OvercastSprite
import rs.lib.mp.pixi.Texture
import ui.easing.SnowSheet
import ui.easing.SnowSheetImpl
import ui.easing.SpriteNode
import ui.easing.SpriteNodeImpl
import sprite.AnimatedSprite
import sprite.AnimatedSpriteImpl

object TextureFactory {
  fun createDisplay(texture: Texture): OvercastDisplay {
    return OvercastSprite(texture)
  }

  fun createRenderer(texture: Texture): SpriteNode? {
    return SpriteNodeImpl(texture)
  }

  fun createSpriteNode(texture: Texture): SnowSheet? {
    return SnowSheetImpl(texture)
  }

  fun createAnimatedSprite(texture: Texture): AnimatedSprite? {
    return AnimatedSpriteImpl(texture)
  }
}
