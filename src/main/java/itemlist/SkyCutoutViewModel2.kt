package itemlist

import android.app.Activity
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2

/**
 * The search list's selection helper: binding it to a selected row asks the list to scroll to
 * that row; [selectionChanges] carries the relative moves of the selected row.
 */
class SkyCutoutViewModel2 {
    val selectionChanges = EventDispatcher<Int>()
    private val scrollRequests = EventDispatcher2()
    fun scrollRequests() = scrollRequests

    fun bind(activity: Activity, position: Int, items: List<Any?>) {
        scrollRequests.dispatch()
    }

    fun stop() {
    }

    fun dispose() {
        selectionChanges.dispose()
        scrollRequests.dispose()
    }
}
