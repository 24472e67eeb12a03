package yo.lib.mp.gl.landscape.sky.model

/** The sky's model (sun and moon places, gradient, mist) and its change set, under the names the sky's parts import. */
typealias SkyModel = render.gradient.LandscapeEffects
typealias SkyModelDelta = render.gradient.DebugSettings
