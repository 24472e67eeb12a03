package app.devtools

import app.ui.control.RsControl

/**
 * The screen's info flow, placed under its event box. No caller shows what the flow holds: it is an
 * empty control at [topY] that update() lays out again (README: 'Where the code shows no rule').
 */
class InfoFlowController(private val screen: AbstractLandscapeScreen) {
    val view = RsControl().also { it.name = "infoFlow" }

    var topY = 0f
        set(value) {
            field = value
            view.y = value
        }

    fun update() {
        view.invalidate()
    }

    fun dispose() {
        view.dispose()
    }
}
