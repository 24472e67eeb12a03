package app.thunder

/**
 * Landscape-wide constants. The least air visibility a photo's depth shader is given
 * (PhotoSprite clamps [LandscapeContext.Mist.getLevel] to it); its value is shown nowhere, so it
 * is no clamp beyond zero.
 */
object ThunderConstants {
    const val minVisibility = 0f
}
