package app.window

import app.track.UiBox

abstract class VillagePart(private val window: Window2) : UiBox() {

    protected fun getWindow() = window

    abstract fun show()

    abstract fun hide()

    /**
     * Return true to consume the tap and keep the window from switching the lights.
     */
    abstract fun handleNightChange(night: Boolean): Boolean
}
