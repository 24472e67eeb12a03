package app.wallpaper

import app.ui.control.RsControl

/**
 * The wallpaper screen's selection indicator, centred on the screen while visible. What it shows
 * is shown nowhere, so it is an empty control (README).
 */
class ActorSlot(@Suppress("UNUSED_PARAMETER") screen: LandscapeScreen) : RsControl()
