/*
 * Holds a label and normalized city id text for display; both stay unset unless setLocationId got
 * a non-null id, which isLocationSet then reports.
 */
package app.location.properties

import i18n.Localizer.translate
import app.location.CityIdResolver

class LocationField {
    private var hasLocation = false
    lateinit var label: String
    lateinit var text: String

    fun setLocationId(id: String?) {
        hasLocation = id != null
        if (id != null) {
            label = translate("Location ID")
            text = CityIdResolver.normalize(id)
        }
    }

    fun isLocationSet(): Boolean {
        return hasLocation
    }
}
