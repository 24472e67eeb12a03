package yo.lib.mp.gl.landscape.sky

/** The landscape view's sky, under the name the moon's box imports. */
typealias ClassicSky = sky2.ClassicSky
