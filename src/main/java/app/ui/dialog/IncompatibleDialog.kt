/*
 * Builds an alert telling the user the app cannot run on this device; its one button opens the
 * store's product page in a browser, and any dismissal finishes the activity.
 */
package app.ui.dialog

import i18n.Localizer
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import screen.BrowserHelper
import yo.lib.mp.model.StoreUtil

object IncompatibleDialog {
    @JvmStatic
    fun createIncompatibleDialog(activity: Activity, debugMark: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        // debugMark is shown to the user in the title.
        val title = ":( $debugMark"
        builder.setMessage(Localizer.get("This version of the app is not compatible with your device.") + " " + Localizer.get("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        builder.setPositiveButton(Localizer.get("Open Google Play")) { di, i -> openStorePage(activity, di, i) }
        val dialog = builder.create()
        // An AlertDialog button click also dismisses the dialog, so opening the store page ends
        // the activity too.
        dialog.setOnDismissListener { di ->
            finishOnDismiss(activity, di)
        }
        return dialog
    }

    private fun openStorePage(activity: Activity, di: DialogInterface, i: Int) {
        val uri = Uri.parse(StoreUtil.getProductPageUrl())
        BrowserHelper.openUri(activity, uri)
    }

    private fun finishOnDismiss(activity: Activity, di: DialogInterface) {
        activity.finish()
    }
}
