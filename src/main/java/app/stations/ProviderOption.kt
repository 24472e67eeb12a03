package app.stations

/**
 * A weather provider offered for choice: its id, shown name and an optional line under it.
 */
class ProviderOption {
    var id: String = ""
    var name: String = ""
    var description: String? = null
}
