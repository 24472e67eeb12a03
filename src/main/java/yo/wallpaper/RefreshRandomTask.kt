package yo.wallpaper

/**
 * Run on the main thread when the wallpaper's location selection changed: the landscape and the
 * random landscape's subscription follow it, as on a random switch.
 */
class RefreshRandomTask(private val controller: WallpaperController) : Runnable {
    override fun run() {
        controller.resolveCurrentLocation(applyView = false)
    }
}
