package app.store

/** The app's edition: free, or unlimited once the user has the licence. */
enum class Edition {
    FREE, UNLIMITED
}
