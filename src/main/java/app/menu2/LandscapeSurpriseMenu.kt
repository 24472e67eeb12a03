/*
 * Builds the entries of the landscape surprise menu from the selected location's landscape
 * manifest, plus fixed and conditional entries. rebuildItems replaces the contents in place. items
 * exposes that same list read-only, so a caller holding it sees each rebuild.
 */
package app.menu2

import config.FeatureFlags
import i18n.Localizer
import i18n.Localizer.localize
import app.store.CoreModel
import app.store.StoreType
import app.util.AdsState
import java.util.Locale
import rs.lib.mp.ui.Actor
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeSurpriseMenu(private val menuViewModel: MainMenu) : Actor() {

    override fun onDispose() {
    }

    private val mutableItems: MutableList<MenuItem2> = ArrayList()
    val items: List<MenuItem2> get() = mutableItems

    fun rebuildItems() {
        // The list is cleared first, so if either lookup below throws, items stays empty.
        mutableItems.clear()

        val locationId = YoModel.locationManager.resolveId(YoModel.locationManager.selectedId) ?: error("Required value was null.")
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) {
            error("Landscape info not found for $landscapeId")
        }
        // Manifest entries come first, in manifest order. Each is keyed by its id, with the
        // localized label as text and its emoji as badge.
        if (info.hasManifest) {
            val menuItems = info.manifest.surpriseMenuUi?.children
            if (menuItems != null) {
                for (item in menuItems) {
                    val menuItem = MenuItem2(item.id, null, localize(item.label))
                    menuItem.badge = item.emoji
                    mutableItems.add(menuItem)
                }
            }
        }
        val football = MenuItem2("football", null, localize("Football"))
        football.badge = "⚽"
        mutableItems.add(football)

        // Fiesta and Amelie depend on separate flags, so neither, either or both may follow the
        // always-present football entry.
        if (menuViewModel.isCompact) {
            val fiesta = MenuItem2("fiesta", null, localize("Fiesta"))
            fiesta.badge = "🎈"
            mutableItems.add(fiesta)
        }
        if (menuViewModel.isExpanded) {
            val amelie = MenuItem2("amelie", null, localize("Amelie"))
            amelie.badge = "☁"
            mutableItems.add(amelie)
        }

        if (FeatureFlags.isEnabled) {
            val licenseManager = YoModel.licenseManager
            // Ad entries need all six conditions at once: a free, non-trial license, premium
            // enabled, a store type other than the excluded one, no ad playing and ads not paused.
            val adsAllowed = licenseManager.isFree && CoreModel.isPremiumEnabled() && !licenseManager.isTrial && CoreModel.store != StoreType.HUAWEI && !AdsState.adPlaying && !AdsState.adsPaused
            if (adsAllowed) {
                val languageCode = Localizer.getLanguage() ?: error("Required value was null.")
                // Locale.ROOT keeps the lowercasing independent of the device locale; only a
                // normalized language of ru selects the alternative title.
                val isRuLocale = Localizer.normalizeLanguage(languageCode).lowercase(Locale.ROOT) == "ru"
                val name = if (isRuLocale) "Сноу Глобус" else "Snow Globus"
                val snowGlobus = MenuItem2("snow_globus", null, name + " - " + localize("Ad"))
                snowGlobus.badge = "🎄"
                mutableItems.add(snowGlobus)

                val name2 = "Игра в слова" + " - " + localize("Ad")
                val fillwordsEnabled = YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")
                // The word-game entry is added only when the remote flag is true, and it is
                // highlighted with its own icon instead of a badge.
                if  (fillwordsEnabled) {
                    val fillwords = MenuItem2("fillwords", null, name2)
                    fillwords.icon = "fillwords"
                    fillwords.highlighted = true
                    mutableItems.add(fillwords)
                }
            }
        }
    }

    companion object {
    }
}
