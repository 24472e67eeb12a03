/*
 * Binds ListItem entries into rows inflated from the given layout resource, fills their title and
 * summary text views, and stores the item as each row's tag.
 */
package app.ui.location

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import yo.app.R.id as Ids
import rs.lib.mp.ui.ListItem

class LocationListAdapter(context: Context, private val resourceId: Int, objects: List<Any?>) : ArrayAdapter<Any?>(context, resourceId, objects) {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = this.inflater.inflate(this.resourceId, parent, false)
        }
        // A recycled row is reused when given, and items that are not ListItem come back unbound.
        val item = getItem(position) as? ListItem ?: return view!!
        (view!!.findViewById<View?>(Ids.title) as TextView).setText(item.getTitle())
        // A null subtitle becomes empty text, so a recycled row never keeps the previous item's
        // summary.
        val subtitle: CharSequence? = if (item.getSubtitle() != null) item.getSubtitle() else ""
        (view.findViewById<View?>(Ids.summary) as TextView).setText(subtitle)
        view.tag = item
        return view
    }
}
