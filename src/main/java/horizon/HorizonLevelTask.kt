package horizon

import photo2.PhotoData
import rs.core.task.Task2

/**
 * Finds a photo's horizon level from its sky mask and stores it in the landscape's default view (in full-resolution
 * photo pixels): the row below the lowest sky pixel (the mask's opaque pixels are the sky), or the photo's middle when
 * the mask holds no sky.
 */
class HorizonLevelTask(private val photoData: PhotoData) : Task2() {
    override fun doStart() {
        val info = checkNotNull(photoData.landscapeInfo)
        val manifest = info.manifest.copy()
        manifest.defaultView.horizonLevel = (findHorizonRow() * photoData.scale).toInt()
        info.setManifest(manifest)
        done()
    }

    private fun findHorizonRow(): Int {
        val mask = photoData.mask ?: return (photoData.photo?.height ?: 0) / 2
        val row = IntArray(mask.width)
        for (y in mask.height - 1 downTo 0) {
            mask.getPixels(row, 0, mask.width, 0, y, mask.width, 1)
            if (row.any { it ushr 24 >= 0x80 }) return y + 1
        }
        return mask.height / 2
    }
}
