/*
 * Creates the concrete implementations behind the app's platform interfaces: analytics, logging,
 * ads, crash reporting, the location monitor returned as BillingService, maps, remote settings,
 * the activity host and the screen controller. Each create method returns a new instance on every
 * call.
 */
package app.background

import app.host.ActivityHost
import analytics.Analytics
import app.platform.CrashReporter
import services.RemoteConfigService
import app.runtime.LogSink
import android.app.Activity
import android.content.Context
import app.activity.ActivityAdapterFactory
import app.location3.PureAndroidLocationMonitor
import app.map.MapApi
import app.advertising.AdProviderImpl
import app.location4.GoogleGeoLocationMonitor as WebBillingService
import app.logging.LogSinkImpl
import app.ads.AdProvider
import remoteconfig.RemoteConfigProvider
import app.geo.LocationService as BillingService
import yo.host.map.YoGoogleMap

class ServiceFactory {
    fun createAnalytics(): Analytics {
        return FirebaseAnalyticsService()
    }

    fun createLogger(): LogSink {
        return LogSinkImpl()
    }

    fun createAdProvider(): AdProvider {
        return AdProviderImpl()
    }

    fun createCrashReporter(): CrashReporter {
        return CrashlyticsService()

    }
    /**
     * The id "pure_android" selects PureAndroidLocationMonitor; any other id, including an unknown
     * one, gets WebBillingService.
     */
    fun createBillingService(context: Context, id: String): BillingService {
        if (id == "pure_android") return PureAndroidLocationMonitor(context);
        return WebBillingService(context);
    }

    fun createMapFactory(): ActivityAdapterFactory {
        return MapFactory()
    }

    fun createSettings(): RemoteConfigService {
        return RemoteConfigProvider()
    }

    fun createActivityHost(activity: Activity): ActivityHost {
        return ActivityHost(activity)
    }

    fun createScreenController(): app.controller2.ScreenController {
        return AppUpdateService()
    }

    /**
     * Gives each activity a new YoGoogleMap as its MapApi.
     */
    protected class MapFactory : ActivityAdapterFactory {
        override fun createAdapter(activity: Activity): MapApi {
            return YoGoogleMap(activity)
        }
    }
}
