/*
 * Answers whether a landscape name is taken by checking for a file with the landscape extension in
 * a local directory chosen by type.
 */
package eraser.viewmodel

import app.util.AppContextHolder
import photo2.PhotoLandscapeHelper
import java.io.File

internal class FileLandscapeNameChecker(type: Int) : LandscapeNameChecker {
    private val landscapeDir: File

    /**
     * The directory is resolved and created at construction, so a checker that cannot create it
     * throws before any name is checked.
     */
    init {
        val helper = PhotoLandscapeHelper(AppContextHolder.getContext())
        landscapeDir = File(helper.getDirectoryPath(type))
        if (!landscapeDir.exists()) {
            if (!landscapeDir.mkdirs()) {
                throw java.lang.Exception("Problem accessing my dir")
            }
        }
    }

    override fun isNameTaken(landscapeName: String): Boolean {
        val childFileName = PhotoLandscapeHelper.withLandscapeExtension(landscapeName)
        val file = File(landscapeDir, childFileName)
        return file.exists()
    }
}
