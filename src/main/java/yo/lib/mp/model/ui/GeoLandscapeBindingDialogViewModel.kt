/*
 * Backs a single-choice dialog that picks where the landscape bound to a location is shown: only
 * at that location, everywhere except locations that have their own landscape, or everywhere. The
 * choice list is built once, at construction, and its first entry is named after the location. The
 * stored binding is then read into selectedId, so the dialog opens on the current choice.
 */
package yo.lib.mp.model.ui

import app.location.LocationInfo
import app.location.LocationRepository

import i18n.Localizer

import rs.lib.mp.ui.ChoiceItem as AvenueWalkScript

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding

class GeoLandscapeBindingDialogViewModel(
    val locationId: String
) : ListChoiceDialogViewModel() {
    private val title: String = Localizer.translate("Where to show the landscape?")
    /** The binding dialog is open: the landscape card opens and closes it by this flag. */
    val show = rs.core.event.BooleanProperty(false)
    private val items: List<AvenueWalkScript> = listOf(
        AvenueWalkScript(
            "location",
            findLocationInfo(locationId).getName()
        ),
        AvenueWalkScript(
            "everywhereButAssigned",
            Localizer.translate("Everywhere except assigned"),
            Localizer.translate("Everywhere, except locations that were assigned a landscape")
        ),
        AvenueWalkScript(
            "everywhere",
            Localizer.translate("Everywhere"),
            Localizer.translate("Keep the landscape while moving between cities")
        ),
    )

    init {
        selectedId.set(GeoLandscapeBinding.read(locationId))
    }

    override fun getItems(): List<AvenueWalkScript> {
        return items
    }

    override fun getTitle(): String {
        return title
    }

    companion object {
        private fun findLocationInfo(locationId: String): LocationInfo {
            // The item list calls this eagerly, so constructing the view model throws
            // IllegalStateException when the id can't be resolved.
            val location: String = YoModel.locationManager.resolveId(locationId)
                ?: throw IllegalStateException("Required value was null.")
            return LocationRepository.requireById(location)
        }
    }
}
