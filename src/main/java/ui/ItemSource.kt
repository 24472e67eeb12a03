package ui

/**
 * A source of on/off changes that listeners hear, such as a screen's popups being shown or hidden.
 */
interface ItemSource {
    fun addListener(listener: Listener)

    interface Listener {
        fun onChange(value: Boolean)
    }
}
