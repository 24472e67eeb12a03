/*
 * Publishes a dynamic launcher shortcut that opens RadarActivity, but only when the selected
 * location has radar available. publishIfAvailable resolves the location and checks availability;
 * publishShortcut takes the label and icon from YoRadar and pushes the shortcut.
 */
package app.background

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.location.LocationInfo
import app.location.LocationRepository
import app.util.AppContextHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.ui.AndroidImages
import yo.radar.RadarActivity
import yo.radar.ui.RadarFragment

class RadarShortcutCreator {

    private fun publishShortcut(info: LocationInfo) {
        val context = AppContextHolder.getContext()

        val label = YoRadar.findRadarLabel(info)
        val iconId = YoRadar.findRadarIconId(info)
        val icon = AndroidImages.get(iconId)

        val intent = Intent(context, RadarActivity::class.java)
        intent.action = Intent.ACTION_VIEW

        intent.putExtras(RadarFragment.createBaseArguments())

        // If RadarActivity is already in the task, activities above it are finished when the
        // shortcut is opened.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP

        // The fixed id "radar" means each push updates the same shortcut instead of adding
        // another.
        val shortcutInfo = ShortcutInfoCompat.Builder(context, "radar")
            .setShortLabel(label)
            .setIcon(IconCompat.createWithResource(context, icon))
            .setIntent(intent)
            .build()

        try {
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfo)
        } catch (e: IllegalStateException) {
            // Ignored: the shortcut is simply not published.
        }
    }

    fun publishIfAvailable() {
        // checkNotNull throws IllegalStateException when the selected id does not resolve.
        val location = LocationRepository.requireById(checkNotNull(YoModel.locationManager.resolveId(YoModel.locationManager.selectedId)))
        if (YoRadar.isRadarAvailable(location)) {
            publishShortcut(location)
        }
    }
}
