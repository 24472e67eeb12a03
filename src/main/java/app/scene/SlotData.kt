package app.scene

/**
 * A slot of an armature: its name, the name of the bone it hangs on and, once known, its display.
 */
class SlotData {
    var name: String? = null
    var parent: String = ""
    lateinit var displayData: SlotDisplayData
        private set

    val hasDisplay: Boolean
        get() = this::displayData.isInitialized

    fun setDisplay(value: SlotDisplayData) {
        displayData = value
    }
}
