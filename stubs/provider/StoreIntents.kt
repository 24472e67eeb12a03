package provider

import android.content.Context
import android.content.Intent
import android.net.Uri
import yo.lib.mp.model.StoreUtil

/**
 * Stand-in for the in-app store screen (billing is not in the build, README). The store's own
 * screen, its tabs and its subscription mode are named nowhere, so the intent opens the full
 * version's store page; nothing is bought through it, so no purchase result comes back.
 */
object StoreIntents {
    @JvmStatic
    fun build(context: Context, tab: Int, subscriptionMode: Boolean, subscribed: Boolean): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getUnlimitedStorePageUrl()))
}
