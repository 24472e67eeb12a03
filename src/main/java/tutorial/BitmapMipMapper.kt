package tutorial

/**
 * The scale of the tutorial art against dp. The art's own scale is shown nowhere, so its pixels are
 * taken as dp, as TutorialTimeSwipeController takes its finger's (README).
 */
object BitmapMipMapper {
    const val scale = 1f
}
