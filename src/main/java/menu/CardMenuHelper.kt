package menu

import yo.app.R

/** The landscape card's menu: the icon of each card action (ActionModeState's action ids). */
object CardMenuHelper {
    fun getIconId(actionId: Int): Int = when (actionId) {
        16 -> R.drawable.ic_share_grey600_24dp
        1 -> R.drawable.ic_settings_grey600_24dp
        else -> R.drawable.card_action_icon
    }
}
