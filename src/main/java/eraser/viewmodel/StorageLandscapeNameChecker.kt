/*
 * Answers whether a landscape name is taken by looking for a file with the landscape extension in
 * the SAF "MY" storage directory. That directory is found or created when the checker is built,
 * and construction throws if this fails.
 */
package eraser.viewmodel

import photo2.PhotoLandscapeHelper
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

internal class StorageLandscapeNameChecker : LandscapeNameChecker {
    private val landscapeStorageDir = YoStorage.landscapeStorage
        .findOrCreateDir(LandscapeStorage.StorageDirType.MY)
        ?: throw java.lang.Exception("Problem accessing my dir")

    /**
     * Any entry found under that file name counts as taken.
     */
    override fun isNameTaken(landscapeName: String): Boolean {
        val childFileName = PhotoLandscapeHelper.withLandscapeExtension(landscapeName)
        val file = landscapeStorageDir.findFile(childFileName)
        return file != null
    }
}
