/*
 * Builds an Android AlertDialog once, at construction. Its content is an inflated layout whose
 * ListView shows the items through ListMenuAdapter. Clicking a row passes that ListMenuItem to
 * onItemSelected, dismissing the dialog calls onDismiss with this object, and show displays the
 * prebuilt dialog.
 */
package rs.lib.mp.ui

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import spine.bridge.ResourceIdsA
import spine.bridge.ResourceIdsB

class ListMenuDialog(private val items: ArrayList<ListMenuItem>, private val context: Context) : BaseDialog() {
    private val inflater: LayoutInflater
    private val contentView: View
    private val dialog: AlertDialog

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null root, so the view has no parent until the dialog takes it.
        contentView = inflater.inflate(ResourceIdsB.secondId, null)
        val listView = contentView.findViewById<View>(ResourceIdsA.firstId) as ListView
        val adapter = ListMenuAdapter(context, ResourceIdsB.firstId, ResourceIdsA.secondId, items.toTypedArray())
        listView.adapter = adapter
        listView.setOnItemClickListener { parent, view, position, id ->
            val item = listView.adapter.getItem(position) as ListMenuItem
            onItemSelected?.invoke(item)
        }

        val builder = AlertDialog.Builder(context)
        builder.setView(contentView)
        // onDismiss is read when the dialog is dismissed, so it can be assigned after
        // construction.
        builder.setOnDismissListener { onDismiss?.invoke(this) }
        // Throws IllegalStateException if create returns null.
        dialog = checkNotNull(builder.create())
    }

    override fun show() {
        dialog.show()
    }
}
