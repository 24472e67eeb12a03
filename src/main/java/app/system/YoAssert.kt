package app.system

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The app's page in the system settings, where its permissions are turned on. */
object YoAssert {
    @JvmStatic
    fun getAppSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    /** No other help page is shown anywhere, so the help is the app's settings page (README). */
    @JvmStatic
    fun showSettingsHelp(activity: Activity) {
        activity.startActivity(getAppSettingsIntent(activity))
    }
}
