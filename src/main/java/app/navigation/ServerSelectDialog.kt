/*
 * Shows a single-choice dialog of server root domains and stores the pick in AppPreferences, with
 * the first entry meaning automatic choice.
 */
package app.navigation

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import i18n.Localizer
import rs.core.MpLogger
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel

object ServerSelectDialog {

    fun showServerDialog(context: Context) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(Localizer.translate("Server"))
        val list = arrayListOf(
            Localizer.translate("Auto"),
            "primary-server.example",
        )

        val anyRussiaAccount = YoModel.licenseManager.isRussiaAccountEstimation
        // The third entry appears only when the license estimate or MpLogger.rd is set.
        if (anyRussiaAccount || MpLogger.rd) {
            list.add("regional-server.example")
        }

        // The stored domain is matched by text. A null value or one no longer listed checks item
        // 0.
        val checked = list.indexOf(AppPreferences.getUserRootDomain())
        val checkedItem = if (checked == -1) 0 else checked
        dialogBuilder.setSingleChoiceItems(list.toTypedArray<CharSequence>(), checkedItem) { dialog: DialogInterface, which: Int ->
            val name = list[which]
            // Position 0 is stored as null, and every other choice as its text.
            AppPreferences.setUserRootDomain(if (which == 0) null else name)
            dialog.dismiss()
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }
}
