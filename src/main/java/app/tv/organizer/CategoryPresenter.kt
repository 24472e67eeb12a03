/*
 * Renders leanback row headers for the organizer's categories. It inflates a custom layout, writes
 * the row's header name into its title view, and fades the header according to its selection
 * level.
 */
package app.tv.organizer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import yo.app.R

class CategoryPresenter : RowHeaderPresenter() {

    private val unselectedAlpha = 0.5f

    override fun onCreateViewHolder(parent: ViewGroup?): RowHeaderPresenter.ViewHolder {
        // A null parent makes checkNotNull throw here.
        val inflater = checkNotNull(parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = inflater.inflate(R.layout.tv_organizer_category_layout, parent, false)

        view.alpha = unselectedAlpha
        view.isFocusable = true

        return RowHeaderPresenter.ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        val view = viewHolder?.view ?: return
        (view.findViewById<View>(R.id.title) as TextView).text = (item as ListRow).headerItem.name
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        // no op
    }

    override fun onSelectLevelChanged(vh: RowHeaderPresenter.ViewHolder?) {
        if (vh != null) {
            // Alpha rises linearly from 0.5 at selectLevel 0 to 1.0 at 1, so a level of 0.5 gives
            // 0.75.
            vh.view.alpha = unselectedAlpha + vh.selectLevel * (1f - unselectedAlpha)
        }
    }
}
