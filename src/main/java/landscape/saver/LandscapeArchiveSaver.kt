/*
 * Packs an existing landscape into a temporary .yla file in the app cache directory. photo.jpg and
 * mask.png are opened through PhotoLandscapeHelper.openSource with landscapeInfo.id parsed as the
 * uri, and the file is recorded in archiveFile.
 */
package landscape.saver

import android.net.Uri
import app.util.AppContextHolder
import app.util.Clock
import photo2.PhotoLandscapeHelper
import rs.core.p
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.io.FileOutputStream

internal class LandscapeArchiveSaver(landscapeInfo: LandscapeInfo) : LandscapeSaver(landscapeInfo, "AuthorLandscape.LandscapeArchiveSaver", null) {

    /**
     * Set only after the whole archive is written, so it stays null if save throws.
     */
    var archiveFile: File? = null
        private set

    override fun save(): String? {
        val parent = AppContextHolder.getContext().cacheDir

        val file = File.createTempFile("shared_" + Clock.now(), ".yla", parent)
        p("AuthorLandscape", "saving arhive to ${file.absolutePath}")

        val fos = FileOutputStream(file)

        // If either source fails to open, the stream is closed and the empty file deleted before
        // the error is rethrown.
        val (photo, mask) = try {
            PhotoLandscapeHelper.openSource(
                Uri.parse(landscapeInfo.id), "photo.jpg"
            ) to PhotoLandscapeHelper.openSource(
                Uri.parse(landscapeInfo.id), "mask.png"
            )
        } catch (e: Throwable) {
            fos.close()
            file.delete()
            throw e
        }

        writeToZip(fos, photo, mask)

        fos.flush()

        this.archiveFile = file
        return file.absolutePath
    }
}
