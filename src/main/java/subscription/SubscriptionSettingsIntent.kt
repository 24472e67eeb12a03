package subscription

import android.content.Context
import android.content.Intent
import android.net.Uri
import yo.lib.mp.model.StoreUtil

/**
 * The intent of the settings' "Subscription" row (shown to a subscriber). The store's own
 * subscription screen is named nowhere, so it opens the app's store page (README).
 */
object SubscriptionSettingsIntent {
    @JvmStatic
    fun createIntent(context: Context): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductPageUrl()))
}
