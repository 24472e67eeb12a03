package app.settings

/**
 * Information to be sent back from landscape editor.
 */
data class LandscapeEditorResult(@JvmField var reloadLandscape: Boolean, @JvmField var landscapeId: String? = null, @JvmField var name: String? = null) {
    /** The editor answered with a landscape. */
    val isSuccess: Boolean
        get() = landscapeId != null
}
