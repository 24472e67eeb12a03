package app.window

import app.track.UiBox

abstract class VillagePart(private val window: Window2) : UiBox() {

    protected fun getWindow() = window

    private val figureHost by lazy { FigureHost(window) }

    /** The window's house's landscape, as the host's figures read it. */
    protected fun getHost(): FigureHost = figureHost

    abstract fun show()

    abstract fun hide()

    /**
     * Return true to consume the tap and keep the window from switching the lights.
     */
    abstract fun handleNightChange(night: Boolean): Boolean
}
