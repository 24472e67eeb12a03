package dialogs

import android.app.Activity
import android.app.AlertDialog
import i18n.Localizer
import rs.core.event.EventDispatcher2
import store.UnlockDialog
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The TV organizer's prompt for a locked landscape: the store's unlock dialog, worded as the
 * landscape trial words it. The store answers under request code 6, the organizer's unlock result.
 */
class UnlockDialogBuilder(private val activity: Activity) {
    val onDismiss = EventDispatcher2()

    fun create(landscapeId: String): AlertDialog {
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        val name = if (info != null && info.hasManifest) Localizer.translate(checkNotNull(info.manifest.name)) else "?"
        val dialog = UnlockDialog(activity, 6)
        dialog.setOnDismissListener { onDismiss.dispatch() }
        return dialog.createDialog(
            name,
            Localizer.format("\"{0}\" landscape is a part of Full Version.", name),
            Localizer.translate("Unlock landscape")
        )
    }
}
