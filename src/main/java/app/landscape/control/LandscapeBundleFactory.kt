/*
 * Packs the arguments for opening a landscape item into a Bundle2 under fixed string keys, with
 * the item serialized to JSON.
 */
package app.landscape.control

import app.settings.LandscapeViewItem
import app.data.Bundle2

object LandscapeBundleFactory {
    fun createBundle(
        locationId: String,
        isGeoContext: Boolean,
        landscapeItem: LandscapeViewItem,
        scrollToComments: Boolean = false,
        geoLandscapeLocationId: String? = null,
        commentHex: String? = null
    ): Bundle2 {
        val bundle = Bundle2()
        bundle.putString("locationId", locationId)
        bundle.putBoolean("isGeoLocation", isGeoContext)
        // geoLandscapeBinding and commentHex are written only when non-null, while
        // scrollToComments is always written, false by default.
        geoLandscapeLocationId?.let {
            bundle.putString("geoLandscapeBinding", it)
        }
        bundle.putString("item", landscapeItem.toJsonString())
        commentHex?.let {
            bundle.putString("commentHex", it)
        }
        bundle.putBoolean("scrollToComments", scrollToComments)
        return bundle
    }

}
