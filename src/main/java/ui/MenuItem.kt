package ui

/**
 * An action of a screen's menu: its id and title.
 */
open class MenuItem(@JvmField val id: Int, @JvmField val title: String)
