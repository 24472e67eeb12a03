/*
 * Opens the app store, the unlimited store page or a subscription screen, choosing by whether the
 * license manager reports the subscription as powered. Intents come either from StoreIntents or
 * from plain ACTION_VIEW intents with a URL. Depending on the entry point, a launch failure falls
 * back to a fixed store-page address, is logged to the error reporter, or ends in a toast. openUrl
 * also logs an analytics event.
 */
package store

import analytics.Analytics
import report.ErrorReporter
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import provider.StoreIntents
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object StoreLauncher {
    @JvmStatic
    fun getStoreIntent(context: Context, tab: Int): Intent {
        // Without subscription power the tab is ignored and the unlimited store page is returned
        // instead.
        if (!YoModel.licenseManager.isSubscriptionPowered) {
            return createUnlimitedStoreIntent()
        }
        return createStoreIntent(context, tab)
    }

    fun createStoreIntent(context: Context, tab: Int): Intent {
        return StoreIntents.build(context, tab, false, false)
    }

    private fun createUnlimitedStoreIntent(): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // FLAG_ACTIVITY_NEW_TASK is needed when starting from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setData(Uri.parse(StoreUtil.getUnlimitedStorePageUrl()))
        return intent
    }

    /**
     * Same shape as the unlimited intent but for any URL; the new-task flag lets openUrl start it
     * from a non-Activity context.
     */
    private fun createViewIntent(url: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setData(Uri.parse(url))
        return intent
    }


    @JvmStatic
    fun openStoreForResult(activity: Activity, tab: Int, requestCode: Int) {
        val storeIntent: Intent = getStoreIntent(activity, tab)
        try {
            activity.startActivityForResult(storeIntent, requestCode)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.logError(e)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"))
            activity.startActivityForResult(intent, requestCode)
        }
    }

    @JvmStatic
    fun openSubscriptionStore(context: Context, subscribed: Boolean) {
        if (YoModel.licenseManager.isSubscriptionPowered) {
            val intent: Intent = StoreIntents.build(context, 0, true, subscribed)
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                ErrorReporter.logError(e)
            }
        } else {
            openUnlimitedStore(context)
        }
    }

    @JvmStatic
    fun openStorePage(context: Context) {
        openUrl(context, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
    }

    @JvmStatic
    fun openUnlimitedStore(context: Context) {
        openUrl(context, StoreUtil.getUnlimitedStorePageUrl())
    }

    /**
     * Two-step fallback: the given URL, then the fixed store page, then a short toast.
     */
    private fun openUrl(context: Context, url: String) {
        val intent = createViewIntent(url)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val url1 = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
            val intent1 = Intent(Intent.ACTION_VIEW)
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent1.setData(Uri.parse(url1))

            try {
                context.startActivity(intent1)
            } catch (e1: ActivityNotFoundException) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
            }
        }
        // Logged after either outcome, including the toast path, and for both openStorePage and
        // openUnlimitedStore, since they share this method.
        Analytics.logEvent("click_open_unlimited_in_store", null)
    }
}
