package yo.host.ui.options

import util.ListUtil
import yo.widget.WidgetController

/**
 * Matches a widget controller other than the forecast widget's (provider 3, the one widget whose
 * look reads no bold-font setting), so the widget settings show the font section.
 */
class WidgetStateCheck : ListUtil.Predicate() {
    override fun test(): Boolean {
        val widgetController = checkNotNull(item) as WidgetController
        // Throws if the predicate is tested without an item set.
        return widgetController.widgetModel.info.providerId != 3
    }
}
