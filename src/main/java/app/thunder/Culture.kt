package app.thunder

/**
 * The cultural setting a landscape shows: buildings, skins and seasonal actors differ by it.
 */
enum class Culture {
    RUSSIA,
    CIS,
    WEST
}
