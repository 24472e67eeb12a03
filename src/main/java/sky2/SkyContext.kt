package sky2

import app.thunder.LandscapeContext
import render.gradient.NightGradient

/**
 * What the sky's parts read about the world they show, from the landscape's [context]: its moment
 * model ([momentModel]) and the sun and moon there ([astro]), the air's fog ([fog]), the light
 * ([light]), the sky's colour curves ([colors]) and how far the clouds drift ([getCloudShift]).
 */
class SkyContext(val context: LandscapeContext) {
    /** The landscape context, under the name the sky's older parts (sky.AuthorItemSource) use. */
    val landscape: LandscapeContext
        get() = context

    val momentModel
        get() = context.model

    val astro
        get() = context.model.astro

    val fog
        get() = context.mist

    val light
        get() = context.light

    val colors = Colors()

    /** The colours the sky's things take from the sun's altitude. */
    class Colors {
        private val baseGradient = NightGradient()

        /** The base colour of a thing in the sky (a plane's body) by the sun's altitude in degrees. */
        fun getBaseGradient(): NightGradient = baseGradient
    }

    /** How far the clouds drift sideways: the wind's speed in m/s, NaN while it is unknown. */
    fun getCloudShift(): Float = context.windSpeed()
}
