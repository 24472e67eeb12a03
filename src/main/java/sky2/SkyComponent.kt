package sky2

import app.track.UiBox
import yo.lib.mp.gl.landscape.sky.model.SkyModel

/**
 * The sky of a landscape view: a box that draws from the view's sky model ([skyModel]: sun and
 * moon places, the gradient, the mist) and the sky's context ([skyContext]). Its parts
 * ([SkyChildComponent]) fill its area; it hands them the landscape's play state ([setPlaying]).
 */
open class SkyComponent(
    @get:JvmName("skyModelValue") val skyModel: SkyModel,
    @get:JvmName("skyContextValue") val skyContext: SkyContext,
) : UiBox() {
    fun getSkyModel(): SkyModel = skyModel

    fun getSkyContext(): SkyContext = skyContext

    /** Plays or stops the sky's parts with the landscape. */
    fun setPlaying(value: Boolean) {
        for (child in children) (child as? SkyChildComponent)?.setPlaying(value)
    }
}
