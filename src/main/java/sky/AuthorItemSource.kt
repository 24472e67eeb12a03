package sky

import sky2.SkyChildComponent
import sky2.SkyContext

/**
 * A part of the sky view ([skyView]) that shows while the sky does: it hears when it shows or
 * hides ([onVisibilityChanged]: when it is active and playing, or not) and scales its content to
 * its size ([updateScales]: on each layout and [refresh]). Its model is the sky's context.
 */
open class AuthorItemSource(sky: Sky) : SkyChildComponent(sky) {
    val skyView: Sky
        get() = sky

    fun getModel(): SkyContext = skyContext

    protected open fun onVisibilityChanged(isVisible: Boolean) {
    }

    protected open fun updateScales() {
    }

    fun refresh() {
        updateScales()
    }

    override fun onEffectiveVisibleChanged(effectiveVisible: Boolean) {
        onVisibilityChanged(effectiveVisible)
    }

    override fun layoutChildren() {
        updateScales()
    }
}
