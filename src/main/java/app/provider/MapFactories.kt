package app.provider

import app.activity.ActivityAdapterFactory
import core.action.Action

/**
 * The factories that the host hands in at start, for code that needs a platform service it cannot
 * create itself: sign-in clients, share links, and the file provider's authority.
 */
object MapFactories {
    private var activityAdFactory: ActivityAdFactory? = null
    private var sourceProvider: SourceProvider? = null
    private var pendingCallback: Runnable? = null
    private var foregroundService: Action? = null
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

    /** Makes each activity's map adapter. */
    @JvmStatic
    fun getMapFactory(): ActivityAdapterFactory = checkNotNull(mapFactory) { "MapFactory is not set" }

    @JvmStatic
    fun setMapFactory(factory: ActivityAdapterFactory) {
        mapFactory = factory
    }

    /** The ongoing notification's service control, when the edition has notifications. */
    @JvmStatic
    fun setForegroundService(value: Action) {
        foregroundService = value
    }

    @JvmStatic
    fun setFileProviderAuthority(value: String) {
        authority = value
    }

    /** A callback that an activity runs on start, when its host is ready. */
    @JvmStatic
    fun getPendingCallback(): Runnable? = pendingCallback

    @JvmStatic
    fun setPendingCallback(value: Runnable?) {
        pendingCallback = value
    }
}
