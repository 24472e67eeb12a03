/*
 * Shows an uncancellable dialog asking the user to remove the free edition; its only button starts
 * the system uninstall prompt for that package.
 */
package app.ui.dialog

import i18n.Localizer
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

object UninstallDialog {
    @JvmStatic
    fun create(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val dialog = builder
            .setMessage(
                """
               ${Localizer.get("You have both Full and Free editions of YoWindow installed.")}
               ${Localizer.get("Please, uninstall YoWindow Free, to avoid the confusion.")}
               """.trimIndent()
            )
            .setCancelable(false)
            .setTitle(Localizer.get("Uninstall \"YoWindow Free\""))
            .setPositiveButton(Localizer.get("Uninstall \"YoWindow Free\"")) { dialog, id ->
                openUninstallIntent(activity, dialog, id)
            }
            .create()
        return dialog
    }

    private fun openUninstallIntent(activity: Activity, dialog: DialogInterface?, id: Int) {
        activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null)))
        // The activity finishes right after launching the prompt, without waiting for the
        // uninstall.
        activity.finish()
    }


}
