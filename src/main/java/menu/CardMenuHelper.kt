package menu

import android.app.Activity
import android.app.AlertDialog
import yo.app.R

/** The landscape card's menu: the icon of each card action (ActionModeState's action ids) and its picker. */
object CardMenuHelper {
    fun getIconId(actionId: Int): Int = when (actionId) {
        16 -> R.drawable.ic_share_grey600_24dp
        1 -> R.drawable.ic_settings_grey600_24dp
        else -> R.drawable.card_action_icon
    }

    /** A list of the picker's entries; [onSelect] gets the chosen one's position. */
    fun createPickerDialog(activity: Activity, items: Array<out Any>, onSelect: (Int) -> Unit): AlertDialog {
        val labels = items.map { it.toString() }.toTypedArray<CharSequence>()
        return AlertDialog.Builder(activity).setItems(labels) { _, which -> onSelect(which) }.create()
    }
}
