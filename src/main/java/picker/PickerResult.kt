package picker

/**
 * The location picked on the search screen: its id (null or empty when nothing was picked) and
 * whether it is the home entry, which the picker hands back as "#home".
 */
class PickerResult(val id: String?, val isHome: Boolean)
