package commonres

import yo.app.R

/** Drawables the screens share. */
object CommonDrawables {
    val watchAdIcon = R.drawable.watch_video_icon
    val secondaryButtonIcon = R.drawable.unlock_icon
}
