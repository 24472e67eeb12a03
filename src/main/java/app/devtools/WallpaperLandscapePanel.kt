package app.devtools

import app.landscape4.LandscapeView3
import config.FeatureFlags
import app.weather.cards.Panel

/**
 * Landscape panel that is disabled unless FeatureFlags.isPanelEnabled is set.
 */
class WallpaperLandscapePanel(landscapeNest: LandscapeView3) : Panel(landscapeNest) {

    init {
        if (!FeatureFlags.isPanelEnabled) {
            this.isDisabled = true
        }
    }

    /**
     * The skin name is fixed and has no setter.
     */
    override fun getSkinName(): String {
        return skinName_
    }

    private var skinName_: String = "WallpaperLandscapePanel"

    companion object
}
