package listeners

/**
 * A loaded app-open ad (shown when the app comes to the front).
 */
interface AppOpenAd
