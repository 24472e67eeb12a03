/*
 * Replaces a file in three steps. It writes the data to a temp file stamped with the clock, moves
 * any existing file aside to an _old name, and renames the temp file into place. The moved-aside
 * copy is deleted last.
 */
package app.zipdownload

import app.util.Clock
import rs.core.RsError
import rs.core.file.FileLoader
import rs.core.file.FileRef
import rs.core.p

class FileWriteTask(
    private val path: String,
    data: ByteArray
) : BinaryTask(data) {

    override fun doRun() {
        val file = FileRef(path)
        val tempFile = FileRef((path + "_" + Clock.now()))
        // A failed temp write stops before the target is touched, so the existing file stays
        // unchanged.
        if (!FileLoader.writeBytes(tempFile.path, data)) {
            errorFinish(RsError("error", "Failed to write temp file ${tempFile.path}"))
            return
        }
        val oldFile = FileRef(path + "_" + Clock.now() + "_old")
        // If the target doesn't exist yet, there is nothing to move aside and no _old file is
        // created.
        if (file.exists() && !file.renameTo(oldFile)) {
            errorFinish(RsError("error", "Failed renaming old file"))
            return
        }
        // If this rename fails, the previous content remains under the _old name and the temp file
        // is left on disk.
        if (!tempFile.renameTo(FileRef(path))) {
            errorFinish(RsError("error", "Failed renaming new file"))
            return
        }
        if (oldFile.exists()) {
            oldFile.delete()
        }
        p("saved binary file to $path")
    }

}
