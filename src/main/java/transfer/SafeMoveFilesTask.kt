package transfer

import rs.core.file.FileUtils
import rs.core.task.Task2
import java.io.File

/**
 * Moves files and folders (paths relative to [srcDir]) to the same paths under [dstDir] safely:
 * everything is copied first, and the sources are deleted only when every copy succeeded
 * (PurgeAppdataFilesTask moves expired appdata to the storage root this way).
 */
class SafeMoveFilesTask(val srcDir: File, val dstDir: File, private val paths: Array<String>) : Task2() {
    /** Every path was copied. */
    var isCopyOk = false
        private set

    /** The relative paths copied so far. */
    var copiedFiles: Array<String> = emptyArray()
        private set

    override fun doStart() {
        val copied = ArrayList<String>()
        for (path in paths) {
            if (!copy(File(srcDir, path), File(dstDir, path))) break
            copied.add(path)
        }
        copiedFiles = copied.toTypedArray()
        isCopyOk = copied.size == paths.size
        if (isCopyOk) {
            for (path in paths) FileUtils.deleteDirectory(File(srcDir, path))
        }
        done()
    }

    private fun copy(src: File, dst: File): Boolean {
        if (src.isDirectory) {
            if (!dst.isDirectory && !dst.mkdirs()) return false
            return src.listFiles()?.all { copy(it, File(dst, it.name)) } ?: false
        }
        if (!src.isFile) return false
        val parent = dst.parentFile
        if (parent != null && !parent.isDirectory && !parent.mkdirs()) return false
        return try {
            src.copyTo(dst, overwrite = true)
            true
        } catch (e: java.io.IOException) {
            false
        }
    }
}
