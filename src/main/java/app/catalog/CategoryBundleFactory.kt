package app.catalog

import app.data.Bundle2
import app.settings.CategoryViewItem

/**
 * The arguments of the organizer's "more" screen of a category: the location, as the landscape
 * bundle carries it, and the category as its JSON string under "categoryItem".
 */
object CategoryBundleFactory {
    fun create(locationId: String, isGeoLocation: Boolean, category: CategoryViewItem): Bundle2 {
        val bundle = Bundle2()
        bundle.putString("locationId", locationId)
        bundle.putBoolean("isGeoLocation", isGeoLocation)
        bundle.putString("categoryItem", category.toJsonString())
        return bundle
    }
}
