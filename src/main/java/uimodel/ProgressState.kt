package uimodel

/**
 * A button or progress row a view model hands its screen: whether it shows, its text, and whether
 * it takes clicks.
 */
class ProgressState @JvmOverloads constructor(var visible: Boolean, var text: String? = null) {
    var enabled: Boolean = true

    companion object {
        @JvmField
        val HIDDEN = ProgressState(false)

        @JvmField
        val SHOWN = ProgressState(true)

        @JvmStatic
        fun create(visible: Boolean): ProgressState = ProgressState(visible)
    }
}
