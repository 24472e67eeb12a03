package app.source

/**
 * The move of the author landscapes from an older storage layout, which FileLandscapeRepository
 * asks for before it lists them. Which older layout there was and how its landscapes move is shown
 * nowhere in the code, so no migration is needed (README).
 */
class Platform {
    fun isMigrationNeeded(): Boolean = false

    fun migrate(): Boolean = true

    /**
     * Old landscape id to new one, for each migrated landscape.
     */
    fun getMigrationMap(): Map<String, String?> = emptyMap()
}
