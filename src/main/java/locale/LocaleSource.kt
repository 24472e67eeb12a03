package locale

/** Where the texts of each locale are bundled. */
object LocaleSource {
    /** Gives the raw resource that holds a locale's texts. */
    abstract class Provider {
        /** The resource read when a locale has none of its own. */
        abstract fun defaultResourceId(): Int

        /** The locale's own resource, or null where it has none. */
        abstract fun resourceIdFor(locale: String): Int?
    }
}
