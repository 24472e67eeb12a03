package rs.lib.mp.ui

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Shows menu items in a list, one row a title: the row layout [resource] holds the text view
 * [textViewResourceId].
 */
class ListMenuAdapter(
    context: Context,
    resource: Int,
    textViewResourceId: Int,
    items: Array<ListMenuItem>,
) : ArrayAdapter<ListMenuItem>(context, resource, textViewResourceId, items)
