package commonres

import yo.app.R

/** Colours the screens share. */
object CommonColors {
    val menuIconColor = R.color.menu_icon_color
    val toolbarItemBackground = R.color.toolbar_item_background
}
