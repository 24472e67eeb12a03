package yo.wallpaper

/**
 * Run on the model thread after the wallpaper selected a location. The selection's follow-up
 * (landscape, random subscription) already runs from the location delta (RefreshRandomTask), and
 * nothing shows more, so it does nothing (README).
 */
class AfterSelectLocationTask(private val controller: WallpaperController) : Runnable {
    override fun run() {
    }
}
