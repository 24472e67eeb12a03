/*
 * A landscape panel that reports a fixed skin name and is disabled at construction when
 * FeatureFlags.isPanelEnabled is false.
 */
package app.devtools

import app.landscape4.LandscapeView3
import config.FeatureFlags
import app.indicators.LandscapePanel as Panel

class WallpaperLandscapePanel(landscapeNest: LandscapeView3) : Panel(landscapeNest) {

    init {
        if (!FeatureFlags.isPanelEnabled) {
            this.isEnabled = false
        }
    }

    override val skinName: String
        get() = skinName_

    private var skinName_: String = "WallpaperLandscapePanel"

    companion object
}
