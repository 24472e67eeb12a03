package rs.lib.mp.pixi

/** The atlas sprite: a display object that draws one texture region. */
typealias Sprite = TextureSprite
