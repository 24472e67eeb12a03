package rs.lib.mp.pixi

/** The scale of a dpi bucket, as the glyph rasterizer names it: ScreenDensity. */
typealias TextureScale = ScreenDensity
