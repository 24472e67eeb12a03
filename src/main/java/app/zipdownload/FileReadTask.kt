package app.zipdownload

import i18n.Localizer
import app.util.AppContextHolder
import rs.core.RsError
import rs.core.file.FileRef
import rs.core.severe
import java.io.FileInputStream
import java.io.IOException

class FileReadTask(private val path: String) : BinaryReadTask() {
    override fun doRun() {
        try {
            val bytes: ByteArray?
            if (path.startsWith("assets://")) {
                val urlString = path.substring(9)
                val parts = urlString.split(":")
                // Only exactly one colon selects the zip-entry form; no colon, or several, falls
                // back to opening the rest as a plain asset path.
                if (parts.size == 2) {
                    val zipFile = FileRef("assets://" + parts[0])
                    // readEntryBytes gives null when the zip can't be opened or lacks the entry,
                    // and that null goes to complete unchanged.
                    bytes = ZipUtils.readEntryBytes(zipFile, parts[1])
                } else {
                    val stream = AppContextHolder.getContext().assets.open(urlString)
                    bytes = stream.use { it.readBytes() }
                }
            } else {
                val stream = FileInputStream(path)
                bytes = stream.use { it.readBytes() }
            }
            complete(bytes)
        } catch (e: IOException) {
            severe ("File not found \"$path\"")
            errorFinish(RsError(
                "error",
                Localizer.localize("Error"),
                "File not found \"$path\""
            ))
        }
    }
}
