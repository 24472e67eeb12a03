package picker

/**
 * Told of the widget configuration's choices: the provider, and the background and text colour
 * selection.
 */
interface SelectionListener {
    fun onProviderChanged(providerId: Int)

    fun onSelectionChanged(backgroundSelection: Int, textSelection: Int)
}
