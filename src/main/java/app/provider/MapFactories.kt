package app.provider

import app.activity.ActivityAdapterFactory

/**
 * The factories that the host hands in at start, for code that needs a platform service it cannot
 * create itself: sign-in clients, share links, maps, and the file provider's authority.
 */
object MapFactories {
    private var activityAdFactory: ActivityAdFactory? = null
    private var sourceProvider: SourceProvider? = null
    private var mapFactory: ActivityAdapterFactory? = null

    @JvmStatic
    var authority: String = ""
        private set

    @JvmStatic
    fun setActivityAdFactory(factory: ActivityAdFactory) {
        activityAdFactory = factory
    }

    @JvmStatic
    fun getActivityAdFactory(): ActivityAdFactory = checkNotNull(activityAdFactory) { "ActivityAdFactory is not set" }

    @JvmStatic
    fun setSourceProvider(provider: SourceProvider) {
        sourceProvider = provider
    }

    @JvmStatic
    fun getSourceProvider(): SourceProvider = checkNotNull(sourceProvider) { "SourceProvider is not set" }

    @JvmStatic
    fun setFileProviderAuthority(value: String) {
        authority = value
    }

    @JvmStatic
    fun setMapFactory(factory: ActivityAdapterFactory) {
        mapFactory = factory
    }

    @JvmStatic
    fun getMapFactory(): ActivityAdapterFactory = checkNotNull(mapFactory) { "map factory is not set" }
}
