/*
 * Shows an alert saying location access was denied, with one localized button labelled with the
 * app name whose tap is handed to the subclass's onOpenSettings.
 */
package app.permission

import i18n.Localizer
import android.app.AlertDialog
import android.content.Context

abstract class LocationDeniedDialog(private val context: Context) {

    fun show() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(
            Localizer.get("YoWindow was denied location access.") + " " + Localizer.get("Enable location access in YoWindow system settings.")
        )
        builder.setPositiveButton(Localizer.format("Open {0}", Localizer.appName())) { _, _ ->
            onOpenSettings()
        }
        val dialog = builder.create()
        dialog.show()
    }

    abstract fun onOpenSettings()
}
