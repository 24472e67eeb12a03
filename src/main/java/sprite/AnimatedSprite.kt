package sprite

import rs.lib.mp.pixi.GlDisplayObject

/** A GL sprite animated over one texture, as TextureFactory.createAnimatedSprite makes it. */
abstract class AnimatedSprite : GlDisplayObject()
