package yo.host.ui.options

import util.ListUtil
import yo.widget.WidgetController

/**
 * Matches a widget controller whose state code is not 3.
 */
class WidgetStateCheck : ListUtil.Predicate() {
    override fun test(): Boolean {
        val widgetController = checkNotNull(item) as WidgetController
        // Throws if the predicate is tested without an item set.
        return widgetController.model.getState().code != 3
    }
}
