/*
 * Builds, without showing it, an AlertDialog whose content is an inflated list bound to the
 * caller's adapter. Tapping a row dismisses the dialog and passes the row position to the
 * callback.
 */
package app.navigation

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import i18n.Localizer
import yo.app.R

object SurpriseListDialog {

    @JvmStatic
    fun createSurpriseDialog(activity: Activity, adapter: MenuAdapter, callback: (Int) -> Unit): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val content = inflater.inflate(R.layout.surprise_list_layout, null)
        val list = content.findViewById<View>(R.id.list) as ListView
        list.adapter = adapter
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.translate("Surprises"))
        builder.setView(content)
        // The dialog must exist before the click listener is set, because the listener dismisses
        // it.
        val dialog = builder.create()

        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                dialog.dismiss()
                // The position indexes the adapter's rows; the callback maps it back to an item.
                callback(position)
            }
        }

        return dialog
    }
}
