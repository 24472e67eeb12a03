package locale

/** Holds the provider of the bundled locale resources, which the host registers at start. */
object LocaleRegistry {
    private var provider: LocaleSource.Provider? = null

    @JvmStatic
    fun getProvider(): LocaleSource.Provider? = provider

    @JvmStatic
    fun register(value: LocaleSource.Provider) {
        provider = value
    }
}
