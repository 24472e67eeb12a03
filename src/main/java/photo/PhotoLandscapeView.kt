package photo

import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import rs.core.task.Task2
import rs.lib.mp.pixi.Texture
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * One view of a photo landscape: its preload is a [PhotoLoadTask] (the photo with its mask, depth,
 * parallax and water maps, downloaded first for a remote landscape), and once that has loaded the
 * photo is drawn by a [PhotoSprite] in the view's container.
 */
class PhotoLandscapeView(landscape: LandscapeView2, viewInfo: LandscapeViewInfo) : LandscapeView(landscape, viewInfo) {
    /** Water may show on the photo (ViewFadeController allows it in the window's mode 4). */
    var isWaterAllowed = false
        private set
    private var sprite: PhotoSprite? = null
    private var loadTask: PhotoLoadTask? = null

    /** The photo's texture, once the preload has loaded it (the sky edge page puts a re-masked photo in it). */
    var photoTexture: Texture? = null
        private set

    fun setWaterAllowed(value: Boolean) {
        isWaterAllowed = value
    }

    /** Builds the view's parts and its preload task, as any landscape part's init(). */
    fun prepare() = init()

    /** A file of this remote landscape, downloaded into its cache folder. */
    fun createFileDownloadTask(fileName: String): Task2 =
        LandscapeServer.createFileDownloadTask(viewInfo.landscapeInfo.id, fileName)

    override fun createPreloadTask(): Task2? = PhotoLoadTask(this)

    override fun onPreloadTask(preloadTask: Task2) {
        val task = preloadTask as PhotoLoadTask
        val photo = task.photoTexture ?: return
        if (!task.isSuccess()) return
        photoTexture = photo
        loadTask = task
        val sprite = PhotoSprite(context, viewInfo.manifest.depthInfo, photo, task.depthTexture, task.parallaxTexture)
        getContainer().addChild(sprite)
        this.sprite = sprite
    }

    /** The finished load holds the photo's textures; they are released with the view. */
    override fun doDispose() {
        loadTask?.dispose()
    }
}
