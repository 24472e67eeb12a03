package photo2

import android.graphics.Bitmap
import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A photo landscape being authored: its info, the photo and sky mask bitmaps, and where the photo
 * comes from. PhotoLandscapeHelper.loadPhoto reads the photo from [uri] when there is one (a photo
 * just picked or taken), else from [sourcePhoto]'s landscape (an edit copy), else from the
 * landscape that [landscapeInfo] names.
 */
class PhotoData(@JvmField var landscapeInfo: LandscapeInfo?, var sourcePhoto: PhotoData? = null) {
    /** The picked or captured photo; the savers read a new landscape's photo from it. */
    var uri: Uri? = null

    /** The saved landscape's document, set by the saver once it is written. */
    var landscapeUri: Uri? = null

    @JvmField var bitmap: Bitmap? = null
    @JvmField var mask: Bitmap? = null

    /** The photo file's raw bytes, as last read; the savers store them unchanged. */
    var sourceBytes: ByteArray? = null

    /** The photo's full size (after its rotation), before sampling. */
    var width = 0
    var height = 0
    var sampleSize = 1

    /** The full photo is wanted; otherwise it is read for editing, and a lack of memory turns editing features off. */
    var isFullSize = false
    var cropEnabled = true
    var horizonEnabled = true
    var maskEnabled = true

    /** A landscape not saved yet: its photo still comes from the picked [uri]. */
    fun isNewLandscape(): Boolean = uri != null
}
