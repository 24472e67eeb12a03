/*
 * Shows a single-choice list dialog bound to a view model. Each read of dialog builds a new
 * AlertDialog, marks the item whose id equals selectedId, and writes every tap straight back to
 * selectedId. When dismissOnChoice is true, a tap closes the dialog. Otherwise a custom view with
 * an OK button is added, and the button closes it. ChoiceAdapter draws each row with a radio
 * indicator, a label and an optional HTML hint.
 */
package app.menu2

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import i18n.Localizer
import rs.lib.mp.ui.ChoiceItem
import yo.app.R
import yo.lib.mp.model.ui.ListChoiceDialogViewModel

class ListChoiceDialog(viewModel: ListChoiceDialogViewModel, activity: Activity) {
    /**
     * Read while dialog is being built, so it must be set before reading dialog.
     */
    @JvmField
    var dismissOnChoice = false
    private val myDialogModel: ListChoiceDialogViewModel
    private val myHostActivity: Activity

    /**
     * Builds a new dialog on every access, so callers should keep the returned instance.
     */
    val dialog: Dialog
        get() {
            // Placeholder until the alert exists. The lambdas capture the variable itself, so
            // after the reassignment below they call alert.dismiss().
            var dismis = { }
            val builder = AlertDialog.Builder(myHostActivity)
            builder.setCancelable(true)
            builder.setTitle(myDialogModel.getTitle())
            // The OK button is only needed when a tap does not close the dialog.
            if (!dismissOnChoice) {
                val view = myHostActivity.layoutInflater.inflate(R.layout.dialog_list_choice, null)
                builder.setView(view)
                val b = view.findViewById<View>(R.id.ok_button) as Button
                b.text = Localizer.translate("OK")
                b.setOnClickListener { view: View? -> dismis() }
            }
            val items = myDialogModel.getItems()
            for (item in items) {
                // Syncs each item's isSelected from the model. If no id matches, no row starts
                // checked.
                item.isSelected = item.id == myDialogModel.selectedId.value
            }
            val adapter = ChoiceAdapter(myHostActivity, R.layout.simple_item, items)
            builder.setSingleChoiceItems(adapter, 0) { dialog, which ->
                adapter.selectPosition(which)
                val item = items[which]
                // The choice reaches the model on tap, before OK is pressed.
                myDialogModel.selectedId.value = item.id
                if (dismissOnChoice) dismis()
            }
            val alert = builder.create()
            dismis =  { alert.dismiss() }
            return alert
        }

    private class ChoiceAdapter(context: Context, resource: Int, private val choices: List<ChoiceItem>) : ArrayAdapter<ChoiceItem>(context, resource, choices) {
        fun selectPosition(position: Int) {
            // Leaves exactly one item selected, the tapped position, then redraws the rows.
            val n = choices.size
            for (i in 0 until n) {
                choices[i].isSelected = i == position
            }
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given and inflates simple_item only otherwise.
            val convertView = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.simple_item, parent, false)
            val left = context.resources.getDimensionPixelSize(R.dimen.text_padding_left)
            val right = context.resources.getDimensionPixelSize(R.dimen.text_padding_right)
            val vertical = context.resources.getDimensionPixelSize(R.dimen.text_padding_vertical)
            convertView!!.setPadding(left, vertical, right, vertical)
            val item = checkNotNull(getItem(position))
            val textView = convertView.findViewById<View>(R.id.label) as TextView
            textView.text = item.label
            // A null hint becomes empty text, and the hint view is hidden when the hint is null or
            // empty.
            var hint = if (item.hint != null) item.hint.toString() else ""
            val hintView = convertView.findViewById<View>(R.id.hint) as TextView
            hintView.text = Html.fromHtml(hint)
            hintView.visibility = if (TextUtils.isEmpty(item.hint)) View.GONE else View.VISIBLE
            val iconView = convertView.findViewById<RadioButton>(R.id.radio_ind)
            iconView.isChecked = item.isSelected
            // The radio only displays state, so taps and focus go to the list row.
            iconView.isClickable = false
            iconView.isFocusable = false
            convertView.tag = item
            return convertView
        }
    }

    /**
     * Stores the constructor arguments in the private fields used by the dialog getter.
     */
    init {
        myHostActivity = activity
        myDialogModel = viewModel
    }
}
