package config

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.ViewConfiguration
import androidx.core.content.pm.PackageInfoCompat
import app.permission2.PermissionType
import app.util.AppContextHolder

/**
 * What the device is and can do, read from its current configuration: phone, tablet or TV, the
 * screen, the platform and the features the app depends on.
 */
object FeatureFlags {
    private val context: Context
        get() = AppContextHolder.getContext()

    private val configuration: Configuration
        get() = context.resources.configuration

    /** A TV: the UI mode says television, or the device is a leanback one. */
    @JvmStatic
    fun isTv(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        if (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) return true
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** A screen whose smallest width is at least 600dp, and not a TV. */
    @JvmStatic
    val isTablet: Boolean
        get() = !isTv() && configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    val isPhone: Boolean
        get() = !isTv() && !isTablet

    @JvmStatic
    val isLargeScreen: Boolean
        get() = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

    @JvmStatic
    fun isAndroid(): Boolean = true

    @JvmStatic
    fun isIos(): Boolean = false

    /** A TV is watched from afar: its UI takes the large scale. */
    @JvmStatic
    fun useLargeScale(): Boolean = isTv()

    /** A tablet takes the scale its smallest side gives, whatever its diagonal. */
    @JvmStatic
    fun useDefaultScale(): Boolean = isTablet

    /** The platform can take the GL context away (Android does), so frames check for it first. */
    @JvmStatic
    fun isContextCheckEnabled(): Boolean = isAndroid()

    @JvmStatic
    fun isSmallScreen(): Boolean =
        configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_SMALL

    /** The device has a touch screen; a TV is steered with a remote. */
    @JvmStatic
    val isTouch: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    /** Pixels per density-independent pixel. */
    @JvmStatic
    fun getScale(): Float = context.resources.displayMetrics.density

    @JvmStatic
    fun dpi(): Int = context.resources.displayMetrics.densityDpi

    @JvmStatic
    val screenWidth: Int
        get() = context.resources.displayMetrics.widthPixels

    @JvmStatic
    val screenHeight: Int
        get() = context.resources.displayMetrics.heightPixels

    /** How far, in pixels, a touch moves before it counts as a drag. */
    @JvmStatic
    fun getDragThreshold(): Int = ViewConfiguration.get(context).scaledTouchSlop

    @JvmStatic
    fun sdkInt(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun model(): String = Build.MODEL

    /** The app's version code. */
    @JvmStatic
    fun getVersionCode(): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info).toInt()
    }

    /** The app's version name. */
    @JvmStatic
    fun getAppVersion(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** The remote config's names for the build's version code and name and the API level. */
    fun buildVersionCode(): Long = getVersionCode().toLong()
    fun buildVersionName(): String = getAppVersion()
    fun apiLevel(): Int = sdkInt()

    /** A beta build: its version name says so. */
    @JvmStatic
    fun isBeta(): Boolean = getAppVersion().contains("beta")

    @JvmStatic
    fun manufacturer(): String = Build.MANUFACTURER

    /** No download skips the random landscape's delay: nothing in the app sets it. */
    @JvmStatic
    fun isDownloadWithoutDelay(): Boolean = false

    /** No payment restriction is known on Android: nothing in the app sets one. */
    @JvmStatic
    fun isPaymentRestricted(): Boolean = false

    /** The nano monitor reads memory through the Android runtime (getMemoryInfo). */
    @JvmStatic
    fun isNanoMonitorAvailable(): Boolean = isAndroid()

    /** Shared storage is reached through the Storage Access Framework from Android 10 on. */
    @JvmStatic
    fun isSafEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isGeoLocationAvailable(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    @JvmStatic
    val isLocationPermitted: Boolean
        get() = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Every result of a permission request is a grant. */
    @JvmStatic
    fun allGranted(grantResults: IntArray): Boolean = grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** The Java heap: used, total and max, in megabytes. */
    @JvmStatic
    fun getMemoryInfo(): String {
        val runtime = Runtime.getRuntime()
        val mb = 1024 * 1024
        val used = (runtime.totalMemory() - runtime.freeMemory()) / mb
        return "memory: used=${used}MB, total=${runtime.totalMemory() / mb}MB, max=${runtime.maxMemory() / mb}MB"
    }

    @JvmStatic
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** A permission of the app's own kinds is granted. */
    @JvmStatic
    fun isGranted(type: PermissionType): Boolean = when (type) {
        PermissionType.LOCATION -> isLocationPermitted
        PermissionType.STORAGE -> context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /** Photos and landscapes go through the Storage Access Framework, which needs no storage permission. */
    @JvmStatic
    fun skipsStoragePermission(): Boolean = isSafEnabled()

    /** The app's assets are read through assets:// URLs on Android (rs.core.file.FileRef). */
    @JvmStatic
    fun isAssetUrlSupported(): Boolean = isAndroid()

    /** A widget gives one layout per orientation from API 31 on (RemoteViews(landscape, portrait)). */
    @JvmStatic
    val orientationLayouts: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /** The flags are read from the configuration on each call: nothing is kept to refresh. */
    @JvmStatic
    fun refresh() {
    }

    // Switches of the app's own jobs: nothing in the app turns them off (README).
    @JvmField val workEnabled = true
    @JvmField val screenReceiverEnabled = true
    @JvmField val ongoingNotificationEnabled = true
    @JvmStatic fun isOptimizable(): Boolean = true
    @JvmStatic fun isOptimizationEnabled(): Boolean = true
    @JvmStatic fun isEraseSkyEnabled(): Boolean = true
    @JvmStatic fun isRestoreAllowed(): Boolean = true
    @JvmStatic fun isFullFeatured(): Boolean = true
    @JvmStatic fun isOnboardingAllowed(): Boolean = true
    @JvmStatic fun isCommentsEnabled(): Boolean = true
    /** Weather reports go to the app's weather server (report.ReportSender). */
    @JvmStatic fun isWeatherReportEnabled(): Boolean = true
    @JvmField val isDeleteEnabled = true

    // Modes and layout variants that nothing in the app sets: off, the code's default path (README).
    @JvmField val MASTER = false
    @JvmField val isActive = false
    @JvmField val isEnabled = false
    @JvmStatic fun isRestricted(): Boolean = false
    @JvmStatic fun isLimited(): Boolean = false
    @JvmStatic fun isNet(): Boolean = false
    @JvmStatic fun isForced(): Boolean = false
    @JvmStatic fun isTiltBoost(): Boolean = false
    @JvmStatic fun isShareSupported(): Boolean = false
    @JvmField val isThreadingEnabled = false
    @JvmStatic fun isAlertsNotificationDisabled(): Boolean = false
    @JvmStatic fun isRainNotificationBlocked(): Boolean = false
    @JvmStatic fun isOldLandscapeOrganizerAllowed(): Boolean = false
    @JvmField val isPanelEnabled = false
    @JvmStatic fun useCalveDor(): Boolean = false
    @JvmStatic fun isVoteDisabled(): Boolean = false
    @JvmField val isLocalSaveEnabled = false
    @JvmStatic fun showLockedTitles(): Boolean = false
    @JvmField val isSquareAllowed = false
    @JvmStatic fun buildTag(): String = ""
    @JvmStatic fun minHitSize(): Float = 0f
    @JvmStatic fun isPortraitLocked(): Boolean = false
    @JvmStatic fun isPortraitForced(): Boolean = false
    @JvmStatic fun isOrientationLockAllowed(): Boolean = false
    @JvmField val isLandscapeAllowed = false
    @JvmStatic fun isNewLayout(): Boolean = false
    @JvmStatic fun isSimplifiedUi(): Boolean = false
    @JvmStatic fun isHeaderCentered(): Boolean = false
    @JvmStatic fun isTallHeader(): Boolean = false
    @JvmStatic fun isTitleStartAligned(): Boolean = false
    @JvmField val hidesHudOffscreen = false
    @JvmStatic fun isEventBoxEnabled(): Boolean = false
    @JvmStatic fun isLayoutEnabled(): Boolean = false
    @JvmStatic fun isTileLayoutEnabled(): Boolean = false
    @JvmStatic fun isWideLayoutEnabled(): Boolean = false
    @JvmStatic fun useWideLayout(): Boolean = false
    @JvmStatic fun useMediumFont(): Boolean = false
    @JvmStatic fun isNarrowLayout(): Boolean = false
    @JvmStatic fun isCompactLayout(): Boolean = false
    @JvmField val isResponsive = false
    @JvmStatic fun isLegendWide(): Boolean = false
    @JvmStatic fun isForecastMode(): Boolean = false
    @JvmStatic fun isSimpleCursor(): Boolean = false
    @JvmStatic fun useHugeFont(): Boolean = false
    @JvmField val isTouchOutsideEnabled = false
    @JvmStatic fun supportsLockScreen(): Boolean = false
}
