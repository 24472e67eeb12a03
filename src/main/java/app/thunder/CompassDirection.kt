package app.thunder

/** The four compass points (the wind's, as the tractor's cistern reads it). */
enum class CompassDirection {
    NORTH,
    EAST,
    SOUTH,
    WEST;

    companion object {
        /** The nearest point to [degrees] (0 north, 90 east, clockwise). */
        fun fromDegrees(degrees: Float): CompassDirection = entries[Math.floorMod(Math.round(degrees / 90f), 4)]
    }
}
