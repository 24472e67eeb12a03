package ui.easing

import rs.lib.mp.pixi.GlDisplayObject

/** A GL sprite drawn from one texture, as TextureFactory.createRenderer makes it. */
abstract class SpriteNode : GlDisplayObject()
